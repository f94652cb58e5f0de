package com.zenralix.parallel.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Property;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * A window of its own over other apps: the subclass gives its view and layout params, this class
 * adds and removes it through the window manager, plays the show and hide animators the subclass
 * gives, and tells a listener when it is dismissed.
 */
public abstract class BaseFloatWindow {

    public interface FloatWindowDismissListener {
        void onDismiss(BaseFloatWindow window);
    }

    public interface WindowButtonClickListener {
        void onClick(BaseFloatWindow window);
    }

    /**
     * The window's position on screen, for animators that move the whole window.
     */
    public static final Property<BaseFloatWindow, Float> X = new Property<BaseFloatWindow, Float>(Float.class, "x") {
        @Override
        public void set(BaseFloatWindow window, Float value) {
            window.setX(value);
        }

        @Override
        public Float get(BaseFloatWindow window) {
            return window.getX();
        }
    };

    public static final Property<BaseFloatWindow, Float> Y = new Property<BaseFloatWindow, Float>(Float.class, "y") {
        @Override
        public void set(BaseFloatWindow window, Float value) {
            window.setY(value);
        }

        @Override
        public Float get(BaseFloatWindow window) {
            return window.getY();
        }
    };

    private final Context context;
    private final WindowManager windowManager;
    private View view;
    private WindowManager.LayoutParams layoutParams;
    /** What the window manager holds: an update that changes none of it lays nothing out again. */
    private final WindowManager.LayoutParams applied = new WindowManager.LayoutParams();
    private boolean showing;
    private boolean attached;
    private Animator hideAnimator;
    private FloatWindowDismissListener dismissListener;
    private boolean homeEvent;
    private boolean recentEvent;
    private BroadcastReceiver systemKeyReceiver;

    public BaseFloatWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public Context getContext() {
        return context;
    }

    public abstract View onCreateView(LayoutInflater inflater);

    public abstract WindowManager.LayoutParams onCreateLayoutParams();

    /**
     * Played once the window is added; null for none.
     */
    public Animator createWindowShowAnimator() {
        return null;
    }

    /**
     * Played before the window is removed; null to remove it at once.
     */
    public Animator createWindowHideAnimator() {
        return null;
    }

    public void setOnDismissListener(FloatWindowDismissListener listener) {
        dismissListener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    public synchronized void show() {
        if (showing) {
            return;
        }
        if (hideAnimator != null) {
            // Removes the window left from the last hide before it is added again.
            hideAnimator.end();
        }
        if (view == null) {
            view = onCreateView(LayoutInflater.from(context));
        }
        if (layoutParams == null) {
            layoutParams = onCreateLayoutParams();
        }
        windowManager.addView(view, layoutParams);
        applied.copyFrom(layoutParams);
        attached = true;
        if (homeEvent || recentEvent) {
            systemKeyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String reason = intent.getStringExtra("reason");
                    if (homeEvent && "homekey".equals(reason) || recentEvent && "recentapps".equals(reason)) {
                        hide();
                    }
                }
            };
            context.registerReceiver(systemKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        showing = true;
        Animator animator = createWindowShowAnimator();
        if (animator != null) {
            animator.start();
        }
    }

    public synchronized void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        Animator animator = createWindowHideAnimator();
        if (animator == null) {
            removeWindow();
        } else {
            hideAnimator = animator;
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hideAnimator = null;
                    removeWindow();
                }
            });
            animator.start();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    private void removeWindow() {
        if (attached) {
            attached = false;
            windowManager.removeView(view);
        }
        if (systemKeyReceiver != null) {
            context.unregisterReceiver(systemKeyReceiver);
            systemKeyReceiver = null;
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            layoutParams = onCreateLayoutParams();
        }
        return layoutParams;
    }

    public void updateLayoutParams(WindowManager.LayoutParams params) {
        layoutParams = params;
        if (attached && applied.copyFrom(params) != 0) {
            windowManager.updateViewLayout(view, params);
        }
    }

    public float getX() {
        return getLayoutParams().x;
    }

    public void setX(float x) {
        getLayoutParams().x = (int) x;
        updateLayoutParams(getLayoutParams());
    }

    public float getY() {
        return getLayoutParams().y;
    }

    public void setY(float y) {
        getLayoutParams().y = (int) y;
        updateLayoutParams(getLayoutParams());
    }

    public int getWidth() {
        return view == null ? 0 : view.getWidth();
    }

    public int getHeight() {
        return view == null ? 0 : view.getHeight();
    }

    /**
     * With back events on, the window takes key focus and the back key hides it.
     */
    public void setEnableBackEvent(boolean enabled) {
        WindowManager.LayoutParams params = getLayoutParams();
        if (enabled) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        updateLayoutParams(params);
        if (view == null) {
            view = onCreateView(LayoutInflater.from(context));
        }
        if (view != null) {
            view.setFocusableInTouchMode(enabled);
            view.setOnKeyListener(enabled ? new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onBackPressed();
                    }
                    return true;
                }
            } : null);
            if (enabled) {
                view.requestFocus();
            }
        }
    }

    /**
     * With home events on, the home key hides the window (read when the window shows).
     */
    public void setEnableHomeEvent(boolean enabled) {
        homeEvent = enabled;
    }

    /**
     * With recent events on, the recent-apps key hides the window (read when the window shows).
     */
    public void setEnableRecentEvent(boolean enabled) {
        recentEvent = enabled;
    }

    protected void onBackPressed() {
        hide();
    }
}
