/*
 * Drives a floating close zone along the bottom of the screen that appears while the ad icon
 * window is dragged or long-pressed. The constructor registers it as the icon window's drag
 * listener, and each callback then drives it. On each drag move the icon's bounds are tested
 * against a square target centered in the zone. Entering snaps the icon onto the target and grows
 * the close image to full scale; leaving sends the icon back to the drag position and shrinks the
 * image to 0.75. Ending a drag inside drops the icon window out of view, hides it and calls
 * CloseCallback. The zone hides on drag end, or 400 ms after touch up unless show runs first.
 */
package com.zenralix.parallel.ui.ads.inapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.zenralix.parallel.FastOutSlowInEasing;
import com.zenralix.parallel.R;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.utility.ScreenUtils;
import com.zenralix.parallel.utility.UiUtils;
import com.zenralix.parallel.widgets.BaseFloatWindow;
import com.zenralix.parallel.widgets.ConfigChangeView;
import com.zenralix.parallel.widgets.ReboundInterpolator;

public class InAppCloseZoneWindow extends BaseFloatWindow implements InAppAdIconWindow.OnWindowDragListener {
    /**
     * Length in ms of every animation here and of the delayed hide after touch up.
     */
    private static final int DURATION = 400;
    private static final int WINDOW_MIN_HEIGHT_DP = 88;
    private ConfigChangeView rootView;
    private ImageView ivClose;
    private View contentLayout;
    private InAppAdIconWindow attachedWindow;
    private CloseCallback closeCallback;
    /**
     * Reused on every drag move: the icon window's bounds and the square close target.
     */
    private RectF targetBounds = new RectF();
    private RectF closeZoneBounds = new RectF();
    /**
     * Whether the icon overlapped the target on the last move; only changes in it start the snap
     * or release animations.
     */
    private boolean isIntersected = false;
    private boolean isFinishAttractiveAnimation = true;
    private boolean isFinishSeparatedAnimation = true;
    private Animator separatedAnimator;

    private Interpolator reboundInterpolator = ReboundInterpolator.create();
    private Interpolator fastOutSlowInInterpolator = new FastOutSlowInEasing();
    private boolean isLongPressed = false;
    /**
     * Main-thread handler for the delayed hide in onTouchUp; show clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
    private int closeIconSize;
    public static InAppCloseZoneWindow createInAppCloseZoneWindow(Context baseContext, InAppAdIconWindow adIconWindow) {
        return new InAppCloseZoneWindow(baseContext, adIconWindow);
    }

    public InAppCloseZoneWindow(Context context, InAppAdIconWindow window) {
        super(context);
        attachedWindow = window;
        attachedWindow.setOnWindowDragListener(this);
        closeIconSize = ScreenUtils.getDimensionPixelSize(context, R.dimen.inapp_close_icon_size);
    }

    @Override public View onCreateView(LayoutInflater inflater) {
        rootView = (ConfigChangeView) inflater.inflate(R.layout.in_app_close_zone, null);
        ivClose = (ImageView) rootView.findViewById(R.id.iv_close);
        contentLayout = rootView.findViewById(R.id.ll_content_view);
        // Runs after layout so the pivot uses the real size; the close image grows from 0 to 0.75
        // scale.
        UiUtils.runOnLayout(ivClose, new Runnable() {
            @Override public final  void run() {
                createScaleInAnimator(ivClose, 0.0f, 0.75f).start();
            }
        });
        return rootView;
    }

    @Override public WindowManager.LayoutParams onCreateLayoutParams() {
        Rect bounds = createBoundsByDisplayMetrics(dm);
        return generateLayoutParams(bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * Zone height is a quarter of the screen height minus the status bar, at least 88 dp, with its
     * bottom edge at that offset. With 1920 px height, a 72 px status bar and density 3: offset
     * 1848, quarter 462 beats 264, so the rect is (0, 1386, width, 1848).
     */
    private Rect createBoundsByDisplayMetrics(DisplayMetrics dm) {
        int bottomOffset = dm.heightPixels - UiUtils.getStatusBarHeight(getContext());
        int minHeight = (int) (WINDOW_MIN_HEIGHT_DP * dm.density);
        int padding = Math.max(bottomOffset / 4, minHeight);
        int top = bottomOffset - padding;

        Rect bounds = new Rect(0, top, dm.widthPixels + 0, top + padding);
        Object[] objArr = {bounds.toShortString(), dm.widthPixels, dm.heightPixels};
        return bounds;
    }

    private WindowManager.LayoutParams generateLayoutParams(int x, int y, int width, int height) {
        int type;
        // TYPE_TOAST is used from API 19 on and TYPE_PHONE below it; without focus or touch-modal
        // flags, touches outside the window reach what lies beneath.
        if (Build.VERSION.SDK_INT >= 19) {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams layoutParams =
                new WindowManager.LayoutParams(type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Left/top gravity makes x and y absolute offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.height = height;
        layoutParams.width = width;
        Object[] objArr = new Object[4];
        objArr[0] = Integer.valueOf(layoutParams.x);
        objArr[1] = Integer.valueOf(layoutParams.y);
        objArr[2] = Integer.valueOf(layoutParams.width);
        objArr[3] = Integer.valueOf(layoutParams.height);
        return layoutParams;
    }

    public void setCloseCallback(CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    public interface CloseCallback {
        void onClose();
    }

    /**
     * Clears a hide still pending from onTouchUp so it cannot close the zone just shown, then
     * re-applies bounds recomputed from dm.
     */
    @Override public synchronized void show() {
        handler.removeCallbacksAndMessages(null);
        Rect bounds = createBoundsByDisplayMetrics(dm);
        updateLayoutParams(generateLayoutParams(bounds.left, bounds.top, bounds.width(), bounds.height()));
        super.show();
    }

    @Override public void hide() {
        super.hide();
    }

    private Animator createScaleInAnimator(View target, float... values) {
        // Centers the pivot so the image scales about its middle; before layout the size is 0.
        target.setPivotX((target.getWidth()) / 2);
        target.setPivotY((target.getHeight()) / 2);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, values);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, values);
        ObjectAnimator scaledInAnimator = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY);
        scaledInAnimator.setDuration(DURATION);
        scaledInAnimator.setInterpolator(reboundInterpolator);
        return scaledInAnimator;
    }

    /**
     * Square of closeIconSize centered in the zone, in window coordinates. For a zone at (0, 1386)
     * sized 1080 x 462 and a 120 px icon: (480, 1557, 600, 1677).
     */
    private void updateCloseBounds(RectF closeZoneBounds) {
        float left = getX() + (getWidth() / 2 - closeIconSize / 2);
        float top = getY() + (getHeight() / 2 - closeIconSize / 2);
        float right = left + closeIconSize;
        float bottom = top + closeIconSize;
        closeZoneBounds.set(left, top, right, bottom);
    }

    @Override public void onWindowClicked(InAppAdIconWindow attachedWindow, View view) {

    }

    @Override
    public void onTouchDown(InAppAdIconWindow attachedWindow, float rawX, float rawY) {
    }

    @Override
    public void onStartDrag(InAppAdIconWindow attachedWindow, float rawX, float rawY) {
        show();
    }
    @Override
    public void onLongPressed(InAppAdIconWindow attachedWindow, float rawX, float rawY) {
        show();
    }

    /**
     * Returns true while the icon is inside the target and on the move that leaves it; right after
     * start() the end action has normally not run yet, so those moves report true.
     */
    @Override
    public boolean onDragMove(InAppAdIconWindow attachedWindow, float offsetX, float offsetY) {
        // The icon window's bounds at the offered offset, using its current size.
        targetBounds.set(offsetX, offsetY, offsetX + attachedWindow.getWidth(), offsetY + attachedWindow.getHeight());
        updateCloseBounds(closeZoneBounds);
        boolean isAnimatorRunning;
        if (RectF.intersects(targetBounds, closeZoneBounds)) {
            if (!isIntersected) {
                isIntersected = true;
                isFinishAttractiveAnimation = false;
                // Snaps the icon's top-left corner onto the target's top-left corner.
                createMoveAnimator(attachedWindow, closeZoneBounds.left, closeZoneBounds.top, new Runnable() {
                    @Override public void run() {
                        isFinishAttractiveAnimation = true;
                    }
                }).start();
                isAnimatorRunning = !isFinishAttractiveAnimation;
                createScaleInAnimator(ivClose, 1.0f).start();
            } else {
                isAnimatorRunning = true;
            }
        } else {
            if (isIntersected) {
                isIntersected = false;
                isFinishSeparatedAnimation = false;
                // On leaving, animates the icon from its snapped place back to the finger's
                // offset.
                separatedAnimator = createMoveAnimator(attachedWindow, offsetX, offsetY, new Runnable() {
                    @Override public void run() {
                        isFinishSeparatedAnimation = true;
                    }
                });
                separatedAnimator.start();
                isAnimatorRunning = !isFinishSeparatedAnimation;
                createScaleInAnimator(ivClose, 0.75f).start();
            } else {
                isAnimatorRunning = false;
            }
        }
        return isAnimatorRunning;
    }

    @Override
    public boolean onEndDrag(final InAppAdIconWindow attachedWindow, float offsetX, float offsetY) {
        // Closing depends only on the overlap seen at the last move; the flag is cleared either
        // way for the next drag.
        boolean closed = isIntersected;
        isIntersected = false;
        if (closed) {
            createScaleInAnimator(ivClose, 0.75f).start();
            // Given only an end value, the animator starts from the window's current Y and drops
            // it by the zone's height; only then are the icon hidden and CloseCallback called.
            Animator transYAnimator = createWindowTransYAnimator(attachedWindow, DURATION, fastOutSlowInInterpolator, new Runnable() {
                @Override
                public void run() {
                    attachedWindow.hide();
                    if (closeCallback != null) {
                        closeCallback.onClose();
                    }
                }
            }, attachedWindow.getY() + getHeight());
            transYAnimator.start();
        }
        // The zone hides at once, whether or not the icon was closed.
        hide();
        return closed;
    }

    @Override public void onTouchUp(InAppAdIconWindow attachedWindow, float rawX, float rawY) {
        // Hides 400 ms after touch up; a show in between clears this via
        // removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, DURATION);
    }

    @Override public void onAnimateMove(InAppAdIconWindow attachedWindow, float offsetX, float offsetY) {

    }

    @Override public void onAnimateMoveEnd(InAppAdIconWindow attachedWindow, float offsetX, float offsetY) {

    }

    @Override public Animator createWindowShowAnimator() {
        // Content slides up from below, by the window's height, to its resting place; the hide
        // animator does the reverse.
        Animator transYAnimator = createTransYAnimator(contentLayout, DURATION, fastOutSlowInInterpolator, null, getHeight(), 0);
        return transYAnimator;
    }

    @Override public Animator createWindowHideAnimator() {
        Animator transYAnimator = createTransYAnimator(contentLayout, DURATION, fastOutSlowInInterpolator, null, 0, getHeight());
        return transYAnimator;
    }

    /**
     * The end listener removes itself first, so the end action runs at most once even if the
     * animator is started again.
     */
    private Animator createTransYAnimator(View target, int duration, Interpolator interpolator, final Runnable endRunnable, float... values) {
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, values);
        animator2.setDuration(duration);
        animator2.setInterpolator(interpolator);
        animator2.addListener(new SimpleAnimatorListener() {
            @Override public void onAnimationEnd(Animator animation) {
                animator2.removeListener(this);
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }
        });
        return animator2;
    }

    /**
     * Animates the given window's Y position rather than a view's translation.
     */
    private Animator createWindowTransYAnimator(BaseFloatWindow attachedWindow, int duration, Interpolator interpolator, final Runnable endRunnable, float... values) {
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(Y, values);
        final ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(attachedWindow, transY);
        animator2.setDuration(duration);
        animator2.setInterpolator(interpolator);

        animator2.addListener(new SimpleAnimatorListener() {
            @Override public void onAnimationEnd(Animator animation) {
                animator2.removeListener(this);
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }
        });

        return animator2;
    }

    /**
     * Moves the icon window from its current X and Y to the target over DURATION with the rebound
     * easing.
     */
    private Animator createMoveAnimator(InAppAdIconWindow adIconWindow, float toX, float toY, final Runnable endRunnable) {
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat(X, adIconWindow.getX(), toX);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat(Y, adIconWindow.getY(), toY);

        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(adIconWindow, holderX, holderY);
        animator.setDuration(DURATION);
        animator.setInterpolator(reboundInterpolator);
        animator.addListener(new SimpleAnimatorListener() {
            @Override public void onAnimationEnd(Animator animation) {
                animator.removeListener(this);
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }
        });
        return animator;
    }
}
