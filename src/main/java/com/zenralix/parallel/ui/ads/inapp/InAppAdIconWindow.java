/*
 * Shows a floating, draggable icon in its own window above other apps, placed at a fraction of the
 * screen size and tied to a foreground package name. After show() adds the window,
 * createWindowShowAnimator slides it in from whichever screen edge is nearer locX. onTouch feeds
 * every event to a GestureDetector: a confirmed single tap opens either a ready ad or a fetched
 * message through OperatingContentDetailsActivity, a long press gives haptic feedback, and a move
 * past the paging touch slop starts a drag. On release the icon snaps to a screen edge or to a
 * partly hidden spot. An optional OnWindowDragListener is told of each step, and can take over
 * moving and snapping. hide() stops animators and records how long the window was shown.
 */
package com.zenralix.parallel.ui.ads.inapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Interpolator;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.operatingcenter.OperatingContentDetailsActivity;
import com.zenralix.parallel.ui.operatingcenter.OperatingMessage;
import com.zenralix.parallel.ui.operatingcenter.OperatingReadStore;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.BaseFloatWindow;
import com.zenralix.parallel.widgets.ConfigChangeView;
import com.zenralix.parallel.widgets.ReboundInterpolator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class InAppAdIconWindow extends BaseFloatWindow
        implements GestureDetector.OnDoubleTapListener, View.OnTouchListener, ConfigChangeView.OnConfigChangedCallback {
    private static final int START_DRAG_ANIMATION_DURATION = 100;
    private static final int END_DRAG_ANIMATION_DURATION = 400;
    private static final int SHOW_ANIMATION_DURATION = 1500;
    private GestureDetector gestureDetector;

    /**
     * Slide-in animator from createWindowShowAnimator; hide() ends it if still running, then
     * clears it.
     */
    Animator openingAnimator;
    /**
     * Drag-start or snap animator; when a drag begins it is replaced, and the old one is not
     * cancelled first.
     */
    private Animator positionAnimator;

    private Interpolator reboundInterpolator = ReboundInterpolator.create();
    private Interpolator fastOutSlowInInterpolator = new AnimationInterpolator();

    /**
     * OnLongPressed 将优先与 ActionUp 回调
     */
    private boolean isLongPressed = false;
    private float startX;
    private float startY;
    private float touchX;
    private float touchY;
    private ConfigChangeView rootView;
    private boolean isDraged;
    private OnWindowDragListener onWindowDragListener;
    /**
     * Only long presses are taken from the plain gesture listener; taps arrive through the
     * double-tap listener set in the constructor.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public final void onLongPress(MotionEvent e) {
            onLongPressed();
        }
    };
    private int touchSlop;
    /**
     * How far the icon may hang past an edge once snapped there; worked out in the constructor.
     */
    private int maxOffScreenSize;
    private DisplayMetrics dm;
    private int statusBarHeight;
    private int iconSize;
    private String foregroundPackage;
    /**
     * Part of the icon that setX and setY always keep on screen: a third of iconSize.
     */
    private int minOnScreenSize;
    /**
     * Orientation seen in onCreateView or the last onConfigChanged; performClickAction reads it to
     * report landscape.
     */
    private int lastOrientation;

    /**
     * One entry per show/hide pair, in milliseconds; getTotalShowTime adds them up.
     */
    private List<Long> showingTimeList = new ArrayList<>();
    /**
     * -1 means no show is in progress, so a hide() without a show() records nothing.
     */
    private long startShowTime = -1;
    /**
     * False while the drag-start animator runs; move events do not move the window until it ends.
     */
    private boolean startAnimationFinished = true;
    private int locY;
    AppCompatImageView inAppIcon;
    int locX;

    /**
     * Percentages are turned into pixels and clamped so the whole icon starts on screen. Example:
     * width 1080, icon 150, startLeftPercent 0.95 gives 1026, clamped to 930.
     */
    public static InAppAdIconWindow createInAppAdIconWindow(Context context,
                                                            float startLeftPercent, float startTopPercent, String foregroundPackage) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int iconSize = DisplayUtils.getDimensionPixelSize(context, R.dimen.com_zenralix_parallel_float_icon_size);
        int locX = clampRange((int) (dm.widthPixels * startLeftPercent), 0, dm.widthPixels - iconSize);
        int locY = clampRange((int) (dm.heightPixels * startTopPercent), 0, dm.heightPixels - iconSize);
        InAppAdIconWindow window = new InAppAdIconWindow(context, locX, locY);
        window.setForegroundPackage(foregroundPackage);
        return window;
    }

    public InAppAdIconWindow(Context context, int locX, int locY) {
        super(context);
        this.locX = locX;
        this.locY = locY;
        this.dm = context.getResources().getDisplayMetrics();
        iconSize = DisplayUtils.getDimensionPixelSize(context, R.dimen.com_zenralix_parallel_float_icon_size);

        int iconPadding = DisplayUtils.getDimensionPixelSize(context, R.dimen.com_zenralix_parallel_float_icon_padding);
        // Example: padding 10, icon 150 gives 10 + (int) (130 * 0.75) = 10 + 97 = 107 px allowed
        // off screen.
        maxOffScreenSize = iconPadding + (int) ((iconSize - (iconPadding << 1)) * 0.75f);
        statusBarHeight = ViewUtils.getStatusBarHeight(context);
        // The paging touch slop is used, so a drag needs a larger move than a normal touch slop
        // before it starts.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        minOnScreenSize = iconSize / 3;

        // Long presses go to onGestureListener, while single and double taps go to this class as
        // OnDoubleTapListener.
        gestureDetector = new GestureDetector(context, onGestureListener);
        gestureDetector.setOnDoubleTapListener(this);
    }

    public void setForegroundPackage(String pkg) {
        foregroundPackage = pkg;
    }

    public String getForegroundPackage() {
        return foregroundPackage;
    }

    public boolean isLandscape() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setOnWindowDragListener(OnWindowDragListener listener) {
        onWindowDragListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        rootView = (ConfigChangeView) inflater.inflate(R.layout.com_zenralix_parallel_float_icon_layout, null);
        lastOrientation = getContext().getResources().getConfiguration().orientation;
        Object[] objArr = new Object[1];
        objArr[0] = Integer.valueOf(lastOrientation);
        inAppIcon = (AppCompatImageView)
                rootView.findViewById(R.id.com_zenralix_parallel_float_icon);
        // The touch listener is set only after the icon's first layout, so no touches are handled
        // before it has a size.
        ViewUtils.doOnLayout(inAppIcon, new Runnable() {
            public void run() {
                inAppIcon.setOnTouchListener(InAppAdIconWindow.this);
            }
        });
        return rootView;
    }

    /**
     * Tells the listener first, then opens content only when foregroundPackage is non-empty. A
     * ready ad launches the details screen with no message; otherwise a message is fetched, and
     * nothing launches if it is null. consume() runs in both cases, even when nothing was
     * launched. getBounds() is taken before launch so the screen can start from the icon's
     * rectangle.
     */
    private void performClickAction(View v) {
        isLongPressed = false;
        if (onWindowDragListener != null) {
            onWindowDragListener.onWindowClicked(this, v);
        }
        Rect bounds = getBounds();
        boolean isLand = lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!TextUtils.isEmpty(foregroundPackage)) {
            if (OperatingReadStore.getInstance(DAApp.getInstance()).isAdReady()) {
                Analytics.trackIconClick(foregroundPackage, "ad", isLand);
                OperatingContentDetailsActivity.launch(getContext(), null, foregroundPackage, bounds);
            } else {
                OperatingMessage data = OperatingReadStore.getInstance(DAApp.getInstance()).fetchMessage(true, true);
                if (data != null) {
                    Analytics.trackIconClick(foregroundPackage, "message", isLand);
                    OperatingContentDetailsActivity.launch(getContext(), data, foregroundPackage, bounds);
                }
            }
            OperatingReadStore.getInstance(DAApp.getInstance()).consume();
        } else {
            Object[] objArr = new Object[1];
            objArr[0] = foregroundPackage;
        }
    }

    /**
     * Decoded from the app's resources through DAApp, so it needs no window instance.
     */
    public static Bitmap createFloatIcon() {
        return ViewUtils.decodeBitmap(DAApp.getInstance().getResources(), R.drawable.com_zenralix_parallel_float_icon);
    }

    @Override
    public WindowManager.LayoutParams onCreateLayoutParams() {
        int centerX = dm.widthPixels / 2;
        // The window starts one icon width off screen, past the right edge when locX is right of
        // centre and past the left edge otherwise; the show animator then slides it in. Example:
        // width 1080, locX 930 is right of 540, so x starts at 1230.
        return generateLayoutParams(locX > centerX ? dm.widthPixels + iconSize : -iconSize, locY, iconSize, iconSize);
    }

    private void disableWindowManagerUpdateAnimation(WindowManager.LayoutParams layoutParams) {
        try {
            // getField only finds public fields, so privateFlags is read by reflection, and bit 64
            // is ORed into it. If the field is absent or cannot be set, the exception is ignored
            // and lp keeps its flags.
            Field field = layoutParams.getClass().getField("privateFlags");
            field.set(layoutParams, (Integer) field.get(layoutParams) | 64);
        } catch (Exception e) {
        }
    }

    private WindowManager.LayoutParams generateLayoutParams(int x, int y, int height, int width) {
        int windowCompat;
        // The window type number is chosen by SDK level, with level 19 as the cut-off.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            windowCompat = 2005;
        } else {
            windowCompat = 2002;
        }
        // The flags keep focus and outside touches with the app below, and let the window be
        // placed past the screen edges.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(windowCompat,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSPARENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = x;
        lp.y = y;
        lp.height = height;
        lp.width = width;
        disableWindowManagerUpdateAnimation(lp);
        Object[] objArr = new Object[4];
        objArr[0] = lp.x;
        objArr[1] = lp.y;
        objArr[2] = lp.width;
        objArr[3] = lp.height;
        return lp;
    }

    /**
     * Rectangle in window coordinates from getX/getY and the window size; it goes to the details
     * screen when the icon is clicked.
     */
    public Rect getBounds() {
        int x = (int) getX();
        int y = (int) getY();
        return new Rect(x, y, getWidth() + x, getHeight() + y);
    }

    /**
     * value held within [min, max].
     */
    private static int clampRange(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Moves the icon to the screen position (x, y), kept partly on screen by setX and setY.
     */
    private void updatePosition(float x, float y) {
        setX(x);
        setY(y);
    }

    @Override
    public void setX(float x) {
        // Example: width 1080, icon 150, minOnScreenSize 50 keeps x within [-100, 1030], so at
        // least 50 px stay visible.
        getLayoutParams().x = clampRange((int) x, minOnScreenSize - iconSize, dm.widthPixels - minOnScreenSize);
        updateLayoutParams(getLayoutParams());
    }

    @Override
    public void setY(float y) {
        // The top is never above 0, and at least minOnScreenSize stays above the bottom.
        getLayoutParams().y = clampRange((int) y, 0, dm.heightPixels - minOnScreenSize);
        updateLayoutParams(getLayoutParams());
    }

    @Override
    public synchronized void show() {
        // super.show() must run first, because the pre-draw hook below needs the window showing.
        // The isShowing() check stops a hide() that comes before the first draw from making the
        // icon visible.
        super.show();
        rootView.setOnConfigChangedCallback(this);
        ViewUtils.doOnPreDraw(rootView, new Runnable() {
            public void run() {
                if (isShowing()) {
                    setViewVisibility(true);
                }
            }
        });
        startShowTime = SystemClock.elapsedRealtime();
    }

    /**
     * The window is added off-screen at the edge nearer locX (onCreateLayoutParams) and slides in
     * to locX, locY.
     */
    @Override
    public Animator createWindowShowAnimator() {
        openingAnimator = createPositionAnimator(locX, locY, SHOW_ANIMATION_DURATION, reboundInterpolator, false, null);
        return openingAnimator;
    }

    @Override
    public synchronized void hide() {
        // Stays -1 when hide() is called without a matching show().
        long duration = -1;
        if (openingAnimator != null && openingAnimator.isRunning()) {
            // end() jumps animators to their final values and runs their end listeners, so no
            // animation keeps updating the window after it is hidden.
            openingAnimator.end();
        }
        openingAnimator = null;
        if (positionAnimator != null && positionAnimator.isRunning()) {
            positionAnimator.end();
        }
        positionAnimator = null;
        super.hide();
        rootView.setOnConfigChangedCallback(null);
        if (startShowTime != -1) {
            duration = SystemClock.elapsedRealtime() - startShowTime;

            showingTimeList.add(duration);
            startShowTime = -1;
        }
        Object[] objArr = new Object[1];
        objArr[0] = duration;
    }

    /**
     * Sums every finished show period; a show still in progress is not counted.
     */
    public long getTotalShowTime() {
        long total = 0;
        for (Long duration : showingTimeList) {
            total += duration;
        }
        return total;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Object[] objArr = new Object[3];
        objArr[0] = getMotionAction(e);
        objArr[1] = e.getX();
        objArr[2] = e.getY();

        // After a tap the touch listener is detached for the long-press timeout, so taps right
        // after it cannot start another launch.
        performClickAction(inAppIcon);
        inAppIcon.setOnTouchListener(null);
        inAppIcon.postDelayed(new Runnable() {
            public void run() {
                inAppIcon.setOnTouchListener(InAppAdIconWindow.this);
            }
        }, (long) ViewConfiguration.getLongPressTimeout());
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Object[] objArr = new Object[3];
        objArr[0] = getMotionAction(e);
        objArr[1] = e.getX();
        objArr[2] = e.getY();

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Object[] objArr = new Object[3];
        objArr[0] = getMotionAction(e);
        objArr[1] = e.getX();
        objArr[2] = e.getY();

        return true;
    }

    /**
     * Sets isLongPressed so the following ACTION_UP returns true without a click; ACTION_DOWN and
     * ACTION_UP both reset it.
     */
    public void onLongPressed() {
        isLongPressed = true;
        inAppIcon.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (onWindowDragListener != null) {
            onWindowDragListener.onLongPressed(this, getX(), getY());
        }
    }

    @Override
    public boolean onTouch(View wrapper, MotionEvent event) {
        boolean result = false;
        // Every event goes to the detector first, so taps and long presses are found even when the
        // switch below also handles the event.
        gestureDetector.onTouchEvent(event);
        touchX = event.getRawX();
        // Raw screen position of the finger, less the status bar height.
        touchY = event.getRawY() - ((float) statusBarHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDraged = false;
                // Finger position within the icon. During a drag the window is placed at touch
                // minus this, so the same point of the icon stays under the finger.
                startX = event.getX();
                startY = event.getY();
                isLongPressed = false;
                if (onWindowDragListener != null) {
                    onWindowDragListener.onTouchDown(this, startX, startY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDraged) {
                    // A listener that returns true from onEndDrag handles the drop itself, and
                    // processEndDrag does not run.
                    if (onWindowDragListener == null || !onWindowDragListener.onEndDrag(this, getX(), getY())) {
                        processEndDrag();
                    }
                    result = true;
                } else if (isLongPressed) {
                    result = true;
                }
                isDraged = false;
                if (onWindowDragListener != null) {
                    onWindowDragListener.onTouchUp(this, startX, startY);
                }
                isLongPressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDraged) {
                    // The drag starts once the finger moves more than touchSlop on either axis
                    // from where it went down.
                    if (Math.abs(event.getX() - startX) > ((float) touchSlop) || Math.abs(event.getY() - startY) > ((float) touchSlop)) {
                        isDraged = true;
                        // Example: down at (40, 30) within the icon, finger at raw (500, 900),
                        // status bar 60: the target is (460, 810).
                        float adjX = touchX - startX;
                        float adjY = touchY - startY;
                        startAnimationFinished = false;
                        // Instead of jumping, the window eases to the finger over 100 ms. Moves
                        // that arrive meanwhile are dropped, so they do not fight the animator.
                        positionAnimator = createPositionAnimator(adjX, adjY, START_DRAG_ANIMATION_DURATION, fastOutSlowInInterpolator, false, new Runnable() {
                            public void run() {
                                startAnimationFinished = true;
                            }
                        });
                        positionAnimator.start();
                        if (onWindowDragListener != null) {
                            onWindowDragListener.onStartDrag(this, getX(), getY());
                        }
                        result = true;
                    } else {
                        break;
                    }
                }
                if (isDraged) {
                    if (startAnimationFinished) {
                        float adjX = touchX - startX;
                        float adjY = touchY - startY;
                        // Returning true from onDragMove means the listener moves the window
                        // itself.
                        if (onWindowDragListener == null || !onWindowDragListener.onDragMove(this, adjX, adjY)) {
                            updatePosition(adjX, adjY);
                        }
                    }
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * Snaps by the icon's x on release, with width 1080, icon 150 and maxOffScreenSize 107: x =
     * -20 goes to -107 (partly hidden on the left); x = 300 has centre 375 < 540 and goes to 0; x
     * = 800 has right edge 950 < 1080 and goes to 930; x = 1000 goes to 1080 - 43 = 1037 (partly
     * hidden on the right). The y never changes, and only the two partly hidden cases report
     * position analytics.
     */
    private void processEndDrag() {
        int maxWidth = dm.widthPixels;
        float x1 = getX();
        if (x1 < 0.0f) {
            positionAnimator = createPositionAnimator(-((float) maxOffScreenSize), getY(), END_DRAG_ANIMATION_DURATION, reboundInterpolator, true, new Runnable() {
                public void run() {
                    positionAnimator = null;
                    Analytics.trackIconPosition(getForegroundPackage(), isLandscape(), getXPercent(), getYPercent());
                }
            });
            positionAnimator.start();
        } else if (((float) (iconSize / 2)) + x1 < ((float) (maxWidth / 2))) {
            positionAnimator = createPositionAnimator(0.0f, getY(), END_DRAG_ANIMATION_DURATION, reboundInterpolator, true, new Runnable() {
                public void run() {
                    positionAnimator = null;
                }
            });
            positionAnimator.start();
        } else if (((float) iconSize) + x1 < ((float) maxWidth)) {
            positionAnimator = createPositionAnimator((float) (maxWidth - iconSize), getY(), END_DRAG_ANIMATION_DURATION, reboundInterpolator, true, new Runnable() {
                public void run() {
                    positionAnimator = null;
                }
            });
            positionAnimator.start();
        } else {
            positionAnimator = createPositionAnimator((float) (maxWidth - (iconSize - maxOffScreenSize)), getY(), END_DRAG_ANIMATION_DURATION, reboundInterpolator, true, new Runnable() {
                public void run() {
                    positionAnimator = null;
                    Analytics.trackIconPosition(getForegroundPackage(), isLandscape(), getXPercent(), getYPercent());
                }
            });
            positionAnimator.start();
        }
    }

    /**
     * Animates the X and Y properties of this window together. When notifyMove is true the
     * listener gets every frame and a final onAnimateMoveEnd. The end listener removes itself,
     * then runs endAction before notifying.
     */
    private ObjectAnimator createPositionAnimator(float x, float y, int duration, Interpolator interpolator, boolean notifyMove, Runnable endAction) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat(X, x), PropertyValuesHolder.ofFloat(Y, y)});
        animator.setDuration((long) duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if (notifyMove) {
                    float x = (Float) animation.getAnimatedValue(X.getName());
                    float y = (Float) animation.getAnimatedValue(Y.getName());
                    if (onWindowDragListener != null) {
                        onWindowDragListener.onAnimateMove(InAppAdIconWindow.this, x, y);
                    }
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Removing the listener keeps the end actions from running more than once if the
                // animator is started again.
                animator.removeListener(this);
                if (endAction != null) {
                    endAction.run();
                }
                if (notifyMove && onWindowDragListener != null) {
                    onWindowDragListener.onAnimateMoveEnd(InAppAdIconWindow.this, getX(), getY());
                }
            }
        });
        return animator;
    }

    /**
     * Does nothing and returns false unless the window is showing. Showing clears the bit that
     * hiding sets in lp.flags (-17 is the complement of 16), and it reattaches or detaches the
     * touch listener to match.
     */
    public boolean setViewVisibility(boolean visibility) {
        boolean changed = false;
        if (isShowing()) {
            WindowManager.LayoutParams lp = getLayoutParams();
            if (visibility) {
                inAppIcon.setVisibility(View.VISIBLE);
                lp.flags &= -17;
                updateLayoutParams(lp);
                inAppIcon.setClickable(true);
                inAppIcon.setOnTouchListener(this);
            } else {
                inAppIcon.setVisibility(View.INVISIBLE);
                lp.flags |= 16;
                updateLayoutParams(lp);
                inAppIcon.setClickable(false);
                inAppIcon.setOnTouchListener(null);
            }
            changed = true;
        }
        return changed;
    }

    public boolean isViewVisibility() {
        return inAppIcon.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs only when the orientation really changed. The x is snapped by rules like
     * processEndDrag, except that its two middle tests compare against dm.heightPixels. The y is
     * scaled by heightPixels / widthPixels: y 400 with width 1080 and height 1920 becomes about
     * 711.
     */
    @Override
    public void onConfigChanged(Configuration newConfig) {
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            float x = getX();
            float y;
            if (x < 0.0f) {
                x = -((float) maxOffScreenSize);
            } else if (((float) (iconSize / 2)) + x < ((float) (dm.heightPixels / 2))) {
                x = 0.0f;
            } else if (((float) iconSize) + x <= ((float) dm.heightPixels)) {
                x = (float) (dm.widthPixels - iconSize);
            } else {
                x = (float) (dm.widthPixels - (iconSize - maxOffScreenSize));
            }
            y = (getY() / ((float) dm.widthPixels)) * ((float) dm.heightPixels);
            setX(x);
            setY(y);
            Object[] objArr = new Object[1];
            objArr[0] = getBounds();
        }
    }



    /**
     * A fraction of screen width; it can be below 0 or near 1 when the icon hangs past an edge.
     */
    public float getXPercent() {
        return getX() / ((float) dm.widthPixels);
    }

    public float getYPercent() {
        // The status bar height is taken off the height, as it is for touch y in onTouch.
        return getY() / ((float) (dm.heightPixels - statusBarHeight));
    }

    /**
     * getAction() keeps the pointer index bits, so pointer events for an index above 0 fall to the
     * default and come back as a plain number.
     */
    public static String getMotionAction(MotionEvent event) {
        String result;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                result = "ACTION_UP";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                result = "ACTION_POINTER_UP";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                result = "ACTION_POINTER_DOWN";
                break;
            case MotionEvent.ACTION_MOVE:
                result = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_CANCEL:
                result = "ACTION_CANCEL";
                break;
            default:
                result = String.valueOf(event.getAction());
        }
        return result;
    }

    /**
     * Callbacks for each touch, drag and animation step. A true return from onDragMove or
     * onEndDrag means the listener has moved or snapped the window, and the window skips its own
     * handling.
     */
    public interface OnWindowDragListener {

        void onTouchDown(InAppAdIconWindow inAppAdIconWindow, float x, float y);

        void onTouchUp(InAppAdIconWindow inAppAdIconWindow, float x, float y);

        boolean onDragMove(InAppAdIconWindow inAppAdIconWindow, float adjX, float adjY);

        void onLongPressed(InAppAdIconWindow inAppAdIconWindow, float x, float y);

        void onWindowClicked(InAppAdIconWindow inAppAdIconWindow, View view);

        void onStartDrag(InAppAdIconWindow inAppAdIconWindow, float x, float y);

        boolean onEndDrag(InAppAdIconWindow inAppAdIconWindow, float x, float y);

        void onAnimateMove(InAppAdIconWindow inAppAdIconWindow, float x, float y);

        void onAnimateMoveEnd(InAppAdIconWindow inAppAdIconWindow, float x, float y);
    }
}
