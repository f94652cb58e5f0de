/*
 * Shows a tutorial overlay that dims the activity's content and highlights one target view with a
 * shape and a title. Builder collects settings and calls init before it wires up the shot store
 * and the text, because both are created there. showAtView attaches the view to the content root
 * and fades it in. Each global layout with a new measured size resizes the backing bitmap and
 * recomputes the target rectangle, which dispatchDraw then paints. hide fades out and ends in
 * hideImmediately, which detaches the view and clears its state; all show and hide calls must run
 * on the main thread.
 */
package com.zenralix.parallel.ui.tour.cling;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class ClingView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Integer codes accepted by Builder.setStyle; init maps any other value, including the unset
     * default 0, to the circle drawer.
     */
    public static final class Style {
        protected Style() {
        }

        public final static int Circle = 1;
        public final static int Rectangle = 2;
    }

    /**
     * Captures the content root and its current child count at construction, so the cling is later
     * inserted at that index, above the children present at that time.
     */
    public static final class Builder {

        private long singleShotId;
        private boolean hideTouchOutside;
        private String title;
        private int style;
        private Activity activity;
        private ViewGroup parent;
        private int viewIndex;

        public Builder(Activity activityInstance) {
            activity = activityInstance;
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
            viewIndex = parent.getChildCount();
        }

        public final Builder setStyle(int drawStyle) {
            style = drawStyle;
            return this;
        }

        public final Builder setTitle(String titleText) {
            title = titleText;
            return this;
        }

        public final Builder enableHideTouchOutside() {
            hideTouchOutside = true;
            return this;
        }

        /**
         * Sets the fixed id that build passes to setSingleShot; without this call the id stays at
         * the long default of 0.
         */
        public final Builder setSingleShot2() {
            singleShotId = 103;
            return this;
        }

        /**
         * Order matters: style must be copied before init because init picks the drawer from it,
         * and init creates shotStateStore and textDrawer, so setSingleShot and setText would hit
         * null if they ran earlier.
         */
        public final ClingView build() {
            ClingView clingView = new ClingView(activity);
            clingView.style = style;
            clingView.parent = parent;
            clingView.viewIndex = viewIndex;
            clingView.init();
            clingView.setSingleShot(singleShotId);
            clingView.textDrawer.setText(title);
            clingView.setHideTouchOutside(hideTouchOutside);

            return clingView;
        }
    }

    private ShotStateStore shotStateStore;
    private Bitmap bitmapBuffer;
    private ClingDrawer clingDrawer;

    private int style;
    private boolean hideTouchOutside = false;

    private final int[] positionInWindow = new int[2];
    /**
     * Target centre in this view's coordinates; it stays -1 until calcClingPosition runs, which
     * makes dispatchDraw skip the overlay.
     */
    private int clingVX = -1, clingVY = -1;
    /**
     * Shape-sized box centred on clingVX/clingVY, reused for text placement and for touch hit
     * testing.
     */
    private final Rect targetRect = new Rect();

    private AnimationFactory animationFactory;

    private TextDrawer textDrawer;
    /**
     * Last measured size seen by shouldUpdate; hideImmediately zeroes it so the first layout after
     * the next show counts as a change.
     */
    private int measuredWidth;
    private int measuredHeight;

    private boolean showing;
    private View targetView;
    private ViewGroup parent;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private int viewIndex;

    protected ClingView(Context context) {
        super(context);

        measuredWidth = 0;
        measuredHeight = 0;

        // Runs on every global layout but acts only when the measured size changed: it resizes the
        // bitmap and, if a target is set, hands the target to the drawer, recomputes the centred
        // rectangle and redraws.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (shouldUpdate()) {
                    updateBitmap();
                    if (targetView != null) {
                        clingDrawer.targetView = targetView;
                        Point p = getPoint(targetView);
                        Rect r = new Rect();
                        targetView.getGlobalVisibleRect(r);
                        calcClingPosition(p);
                        invalidate();
                    }
                }
            }
        };
    }

    private void init() {
        animationFactory = new AnimationFactory();
        shotStateStore = new ShotStateStore(getContext());
        setOnTouchListener(this);

        if (style == Style.Circle) {
            clingDrawer = new CircleDrawer(getContext());
        }
        else if (style == Style.Rectangle) {
            clingDrawer = new RectangleDrawer(getContext());
        }
        else {
            clingDrawer = new CircleDrawer(getContext());
        }
        textDrawer = new TextDrawer(getContext());

    }

    /**
     * Returns true only for a non-zero size that differs from the stored one, and records that
     * size; for example 0x0 gives false, a first 1080x1920 gives true, and the same size again
     * gives false.
     */
    private boolean shouldUpdate() {
        final int currentWidth = this.getMeasuredWidth();
        final int currentHeight = this.getMeasuredHeight();
        if (currentWidth > 0 && currentHeight > 0) {
            if (currentWidth != measuredWidth || currentHeight != measuredHeight) {
                measuredWidth = currentWidth;
                measuredHeight = currentHeight;

                return true;
            }
        }
        return false;
    }

    public void setHideTouchOutside(boolean hideTouchOutside) {
        this.hideTouchOutside = hideTouchOutside;
    }

    public void setSingleShot(long singleShotId) {
        shotStateStore.singleShotId = singleShotId;
    }

    /**
     * Centre of the target in window coordinates: a 200x100 view at (40, 300) gives (140, 350).
     */
    private Point getPoint(View targetView) {
        int[] location = new int[2];
        targetView.getLocationInWindow(location);
        int clingTargetX = location[0] + targetView.getWidth() / 2;
        int clingTargetY = location[1] + targetView.getHeight() / 2;
        return new Point(clingTargetX, clingTargetY);
    }

    void calcClingPosition(Point p) {
        calcClingPosition(p.x, p.y);
    }

    /**
     * Converts window coordinates to this view's own by subtracting its window position, so with
     * the cling at (0, 75) the centre (140, 350) becomes (140, 275). The whole step is skipped
     * once the shot store reports a shot.
     */
    void calcClingPosition(int centerX, int centerY) {
        if (shotStateStore.hasShot()) {
            return;
        }

        this.getLocationInWindow(positionInWindow);
        clingVX = centerX - positionInWindow[0];
        clingVY = centerY - positionInWindow[1];
        calculateClingRect(clingVX, clingVY, clingDrawer);
    }

    /**
     * Builds a shape-sized box around the centre, and only reports a change and lays out the text
     * again when its left or top moved. A 100x100 shape at (140, 275) gives left 90, top 225,
     * right 190, bottom 325; an odd size loses one pixel to integer division.
     */
    private boolean calculateClingRect(float centerX, float centerY, ClingShape shape) {
        int clingX = (int) centerX;
        int clingY = (int) centerY;
        int itemWidth = shape.getWidth();
        int itemHeight = shape.getHeight();
        if (targetRect.left != clingX - itemWidth / 2
            || targetRect.top != clingY - itemHeight / 2) {

            targetRect.left = clingX - itemWidth / 2;
            targetRect.top = clingY - itemHeight / 2;
            targetRect.right = clingX + itemWidth / 2;
            targetRect.bottom = clingY + itemHeight / 2;

            textDrawer.updateLayout(getMeasuredWidth(), getMeasuredHeight(), targetRect);

            return true;
        }
        return false;
    }

    public boolean hasShot() {
        return shotStateStore.hasShot();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Ignored when a shot is already recorded or the cling is already showing. The layout listener
     * is registered before the view is added, so the first layout after insertion sizes the
     * bitmap.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void showAtView(View targetView) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException("This method should be called in main thread");
        }
        if (hasShot()) {
            return;
        }
        if (showing) {
            return;
        }
        showing = true;

        this.targetView = targetView;
        this.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        try {
            // Detaches the view from any current parent first, since addView rejects a child that
            // already has one.
            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
        }
        catch (Exception e) {
        }
        parent.addView(this, viewIndex);

        AnimationFactory.AnimationCallback showCallback = new AnimationFactory.AnimationCallback() {
            @Override
            public void onStart() {
                // Visibility is restored when the animation starts, which undoes the GONE left by
                // hideImmediately.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd() {
            }
        };

        // Fades alpha from 0 to 1 over 700 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        alpha.setDuration(700).addListener(new ShowAnimatorListener(showCallback));
        alpha.start();
    }

    /**
     * Clears showing at once so repeated calls are ignored, and leaves detaching to the end of the
     * 700 ms fade-out.
     */
    public void hide() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException("This method should be called in main thread");
        }
        if (!showing) {
            return;
        }
        showing = false;
        AnimationFactory.AnimationCallback callback = new AnimationFactory.AnimationCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
                hideImmediately();
            }
        };
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        alpha.setDuration(700).addListener(new HideAnimatorListener(callback));
        alpha.start();
    }

    /**
     * Can be called directly to skip the fade. It resets the shot store, frees the bitmap and
     * zeroes the stored size, so a later showAtView rebuilds everything on its first layout.
     */
    public void hideImmediately() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException("This method should be called in main thread");
        }
        showing = false;
        shotStateStore.reset();
        clearBitmap();
        measuredWidth = 0;
        measuredHeight = 0;
        setVisibility(View.GONE);
        getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        parent.removeView(this);
        targetView = null;
    }

    /**
     * Paints only the children when no position is known yet, a shot is recorded or no bitmap
     * exists. Otherwise it fills the bitmap with the background colour, lets the drawer mark the
     * target on it, draws the title, and then draws the children on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (clingVX < 0 || clingVY < 0 ||
                shotStateStore.hasShot() || bitmapBuffer == null) {
            super.dispatchDraw(canvas);
            return;
        }

        bitmapBuffer.eraseColor(clingDrawer.backgroundColor);

        // Without a target only the title is drawn, and the filled bitmap is not copied to the
        // canvas.
        if (targetView != null) {
            clingDrawer.drawOnBitmap(bitmapBuffer, clingVX, clingVY);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmapBuffer, 0, 0, paint);
        }
        textDrawer.drawText(canvas, targetRect);

        super.dispatchDraw(canvas);
    }

    /**
     * Returning true consumes the touch so it does not reach the views below; a touch outside
     * hides the cling only when that was enabled through the builder.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Rect newRect = new Rect(targetRect);
        newRect.top -= 15;
        newRect.bottom += 20;
        newRect.left -= 15;
        newRect.right += 15;

        // touches inside the target pass through; others are consumed and may hide the cling
        if (targetRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            return false;
        }
        else {
            if (hideTouchOutside) {
                hide();
            }
        }
        return true;
    }

    /**
     * Reuses the bitmap while its size matches the measured size; otherwise it recycles the old
     * one and allocates an ARGB_8888 buffer the size of the whole view.
     */
    private void updateBitmap() {
        if (bitmapBuffer == null || haveBoundsChanged()) {
            if (bitmapBuffer != null) {
                bitmapBuffer.recycle();
            }
            bitmapBuffer = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(),
                                               Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Does nothing when there is no buffer or the buffer is already recycled.
     */
    private void clearBitmap() {
        if (bitmapBuffer != null && !bitmapBuffer.isRecycled()) {
            bitmapBuffer.recycle();
            bitmapBuffer = null;
        }
    }

    /**
     * Assumes bitmapBuffer is non-null, which the short-circuit check in updateBitmap guarantees.
     */
    private boolean haveBoundsChanged() {
        return getMeasuredWidth() != bitmapBuffer.getWidth() ||
               getMeasuredHeight() != bitmapBuffer.getHeight();
    }
}
