/*
 * Draws a progress bar that can lay a sweeping highlight bitmap over its filled part and can fade
 * itself out when hidden. One inner controller owns a single ValueAnimator, and its state field
 * picks between a looping sweep and a short fade. The update listener writes the animated value
 * and sweep position into this view's fields and invalidates, and onDraw reads those fields to
 * clip and draw the bitmap. Resources are built in init, which runs on attach or lazily from the
 * public entry points, and are torn down on detach, so a bar that is attached again rebuilds them.
 */
package com.zenralix.parallel.psbrowser.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;

public class PsDefaultProgressBar extends ProgressBar {
    private static final String TAG = "DefaultProgressBar";
    /**
     * Length of one sweep pass in milliseconds; the sweep restarts after each pass and repeats
     * without end.
     */
    private static int DURATION_KINDETERMINATE = 1000;
    /**
     * Length of the fade-out in milliseconds, during which alpha falls linearly from 1 to 0.
     */
    private static int DURATION_DISMISS = 100;

    /**
     * Inset in dp kept clear above and below the highlight; init converts it to pixels.
     */
    private static float PADDING_KIDETERMINATE_DP = 0.2f;
    /**
     * Screen width in pixels, used as the full bar width when progress is scaled to pixels.
     */
    private int mKIndeterminateWidth;
    private int mKIndeterminateDrawableWidth;
    private int mKIndeterminatePadding;
    /**
     * Latest animated fraction, from 0 to 1, which onDraw uses for the highlight alpha.
     */
    private float mKIndeterminateAnimatorValue;
    /**
     * X position in pixels of the highlight bitmap's right edge.
     */
    private int mKIndeterminatePosition;
    /**
     * Copy of the last value passed to setProgress; it is the numerator when progress is scaled to
     * pixels.
     */
    private int mDefaultProgressCurrent;
    /**
     * Denominator for that scaling, set to getMax() in init and changeable through
     * setSpecialMaxProgress; the fade also fills the bar up to this value.
     */
    private int SPECIAL_MAX;

    private boolean mKIndeterminate = true;
    /**
     * True only while the sweep is running, set by the animator's start and end callbacks; onDraw
     * skips the highlight when it is false.
     */
    private boolean mKIndeterminateDrawing = false;
    private Bitmap mKIndeterminateBitmap;
    private Paint mKIndeterminatePaint;
    private AnimationController mAnimationController;

    public PsDefaultProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public synchronized void setProgress(int progress) {
        mDefaultProgressCurrent = progress;
        super.setProgress(progress);
    }

    /**
     * Hiding with fadeOut and INVISIBLE starts the fade, and the bar becomes INVISIBLE only when
     * that animation ends. Any other call cancels a running animation, applies the visibility at
     * once and resets progress to 0.
     */
    public void setVisibility(int visibility, boolean fadeOut) {
        if (mAnimationController == null) {
            init(getContext());
        }
        if (fadeOut && visibility == View.INVISIBLE) {
            mAnimationController.play(AnimationType.DISMISS);
        } else {
            mAnimationController.cancel();
            setVisibility(visibility);
            setProgress(0);
        }
    }

    /**
     * Changes only the scaling denominator; init sets it back to getMax(), so a value set before a
     * later reattach is overwritten.
     */
    public void setSpecialMaxProgress(int max) {
        SPECIAL_MAX = max;
    }

    public void setKIndeterminate(boolean kIndeterminate) {
        mKIndeterminate = kIndeterminate;
    }

    public boolean isKIndeterminate() {
        return mKIndeterminate;
    }

    /**
     * Starts the looping sweep; because both animations share one animator, this replaces a fade
     * in progress.
     */
    public void startKIndeterminateAnimator() {
        if (mAnimationController == null) {
            init(getContext());
        }
        mAnimationController.play(AnimationType.K_INDETERMINATE);
    }

    /**
     * After this the controller is null, so the next attach or public entry point runs init again.
     */
    private void destroyRes() {
        mAnimationController.release();
        mAnimationController = null;
        mKIndeterminateBitmap.recycle();
        mKIndeterminateBitmap = null;
        mKIndeterminatePaint = null;
    }

    /**
     * Builds every drawing resource and a new controller; start only wires the listeners, so
     * nothing animates until play is called.
     */
    private void init(Context context) {
        mKIndeterminatePadding = dip2px(context, PADDING_KIDETERMINATE_DP);
        mKIndeterminateWidth = getScreenWidth();
        SPECIAL_MAX = getMax();
        mKIndeterminateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nm_psb_progressbar_shadow);
        mKIndeterminateDrawableWidth = mKIndeterminateBitmap.getWidth();
        mAnimationController = new AnimationControllerImpl();
        mAnimationController.start();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While fading, or when no sweep is running, only the plain progress bar is drawn.
        if (mAnimationController.getState() == AnimationType.DISMISS || !mKIndeterminateDrawing) {
            return;
        }
        canvas.save();
        if (mKIndeterminatePaint == null) {
            mKIndeterminatePaint = new Paint();
        }

        // Fade the highlight in along a cubic curve of the animation value
        mKIndeterminatePaint.setAlpha((int)(255 * Math.min(3.87 * Math.pow(mKIndeterminateAnimatorValue, 2) - 2.87 * Math.pow(mKIndeterminateAnimatorValue, 3), 1)));
        // Clips to the filled width and the padded height so the highlight never shows past the
        // progress; with a 1080-pixel screen, progress 50 and max 100, the clip ends at x = 1 +
        // 540 = 541.
        canvas.clipRect(0, mKIndeterminatePadding, 1 + mKIndeterminateWidth * mDefaultProgressCurrent / SPECIAL_MAX, getHeight() - mKIndeterminatePadding);
        // The bitmap ends at the sweep position, so at value 0 it lies fully left of the view and
        // slides in from there.
        canvas.drawBitmap(mKIndeterminateBitmap, mKIndeterminatePosition - mKIndeterminateDrawableWidth, 0, mKIndeterminatePaint);
        canvas.restore();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Refreshes the sweep width after rotation or another configuration change.
        mKIndeterminateWidth = getScreenWidth();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAnimationController == null) {
            init(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        destroyRes();
        super.onDetachedFromWindow();
    }

    /**
     * Reads the default display's width through the application instance, not this view's measured
     * width.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager)(DAApp.getInstance().getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Rounds dp times density plus 0.5 to the nearest integer; 0.2 dp at density 3 gives rint(1.1)
     * = 1 pixel.
     */
    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) Math.rint(dpValue * scale + 0.5f);
    }


    /**
     * Integer constants for the controller state; a state of 0 means play has never been called.
     */
    public static final class AnimationType {
        public static final int DISMISS = 1;
        public static final int K_INDETERMINATE = 2;

        protected AnimationType() {

        }
    }

    interface AnimationController {
        void start();

        void play(int type);

        void release();

        void cancel();

        int getState();
    }

    /**
     * Reuses one ValueAnimator for both animations, reconfiguring it in play and branching on
     * state in its callbacks.
     */
    final class AnimationControllerImpl implements AnimationController {
        private ValueAnimator animator;
        private ValueAnimator.AnimatorUpdateListener updateListener;
        private Animator.AnimatorListener listener;
        private int state;

        public final void start() {
            animator = ValueAnimator.ofFloat(0, 1);
            updateListener = new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animation) {
                    switch (state) {
                        case AnimationType.DISMISS:
                            // Stops the fade if the bar is already hidden; a cancelled
                            // ValueAnimator still fires onAnimationEnd, which restores alpha to 1.
                            if (getOuter().getVisibility() == INVISIBLE) {
                                cancel();
                                return;
                            }
                            // Keeps the bar full while it fades, so it disappears from a completed
                            // state.
                            getOuter().setProgress(SPECIAL_MAX);
                            float alphaValue = (Float)animation.getAnimatedValue();
                            getOuter().setAlpha(alphaValue);
                            break;
                        case AnimationType.K_INDETERMINATE:
                            if (getOuter().getVisibility() == INVISIBLE) {
                                cancel();
                                return;
                            }
                            float value = (Float)animation.getAnimatedValue();
                            getOuter().mKIndeterminateAnimatorValue = value;
                            // The position runs from 0 to the bitmap width plus the filled width,
                            // so the bitmap starts hidden on the left and ends past the filled
                            // edge; a 200-pixel bitmap over 540 filled pixels gives 370 at value
                            // 0.5.
                            getOuter().mKIndeterminatePosition = (int)(value * (mKIndeterminateDrawableWidth + mKIndeterminateWidth * mDefaultProgressCurrent / SPECIAL_MAX));
                            getOuter().invalidate();
                            break;
                    }
                }
            };
            // Start and end bracket the sweep's drawing flag, and the end of a fade hides the bar
            // and puts alpha back to 1 so the bar is opaque when shown again.
            listener = new Animator.AnimatorListener() {
                public final void onAnimationStart(Animator animator) {
                    switch (state) {
                        case AnimationType.K_INDETERMINATE:
                            getOuter().mKIndeterminateDrawing = true;
                            break;
                    }
                }

                public final void onAnimationEnd(Animator animator) {
                    switch (state) {
                        case AnimationType.DISMISS:
                            getOuter().setVisibility(INVISIBLE);
                            getOuter().setAlpha(1f);
                            break;
                        case AnimationType.K_INDETERMINATE:
                            getOuter().mKIndeterminateDrawing = false;
                            break;
                    }
                }

                public final void onAnimationCancel(Animator animator) {
                }

                public final void onAnimationRepeat(Animator animator) {
                }
            };
            animator.addListener(listener);
            animator.addUpdateListener(updateListener);
        }

        public final void release() {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
            listener = null;
            updateListener = null;
        }

        public final void play(int state) {
            // The state is stored before the animator starts, so the listeners branch on the new
            // type.
            this.state = state;
            switch (state) {
                case AnimationType.DISMISS:
                    animator.setFloatValues(1f, 0f);
                    animator.setDuration(DURATION_DISMISS);
                    // Resets the repeat count, which an earlier sweep leaves at INFINITE.
                    animator.setRepeatCount(0);
                    animator.setInterpolator(new LinearInterpolator());
                    break;
                case AnimationType.K_INDETERMINATE:
                    animator.setFloatValues(0, 1f);
                    animator.setDuration(DURATION_KINDETERMINATE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new LinearInterpolator());
                    break;
            }

            animator.start();
        }

        public final void cancel() {
            // A state of 0 means play was never called, so there is nothing to cancel.
            if ((animator != null) && (state != 0)) {
                animator.cancel();
            }
        }

        public final int getState() {
            return state;
        }

        final PsDefaultProgressBar getOuter() {
            return PsDefaultProgressBar.this;
        }
    }
}
