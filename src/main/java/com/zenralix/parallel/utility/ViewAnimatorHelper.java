/*
 * Builds view animators and returns them unstarted, leaving start() to the caller. Each factory
 * attaches an end listener that removes itself and then runs an optional Runnable, so the callback
 * fires on the first end only. Alpha takes a caller duration, scale uses a fixed 300 ms on both
 * axes, and animateValues blends colors through a shared ArgbEvaluator.
 */
package com.zenralix.parallel.utility;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.widgets.ReboundInterpolator;

public final class ViewAnimatorHelper {

    public static final Interpolator defaultInterpolator = new AnimationInterpolator();

    /**
     * One ArgbEvaluator instance is shared by every animator that animateValues builds.
     */
    private static ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    static {
        new AccelerateInterpolator();
        new DecelerateInterpolator();
    }

    public static final Interpolator reboundInterpolator = ReboundInterpolator.create();

    /**
     * Fades the view's ALPHA through the keyframes in ints over duration milliseconds, e.g. 1f, 0f
     * fades out; the callback also runs after cancel(), since Android calls onAnimationEnd after
     * onAnimationCancel.
     */
    public static ObjectAnimator animateAlpha(final View view, final int duration, final
    Interpolator interpolator, final Runnable runnable, float... ints) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA, ints)
                .setDuration(duration);
        anim.setInterpolator(interpolator);
        anim.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // Removing the listener before running the callback stops a second start() of this
                // animator from running it again.
                anim.removeListener(this);
                if (runnable != null) runnable.run();
            }
        });
        return anim;
    }

    public static ObjectAnimator animateScale(final View view, final Interpolator interpolator,
            final Runnable endRunnable, float... ints) {
        // Both axes take the same keyframes, so scaling is uniform; 0f, 1f grows the view from
        // nothing to full size in the fixed 300 ms.
        final ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, ints),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, ints));
        anim.setInterpolator(interpolator);
        anim.setDuration(300);
        anim.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                anim.removeListener(this);
                if (endRunnable != null) endRunnable.run();
            }
        });
        return anim;
    }

    public static Animator animateValues(int duration, Interpolator interpolator,
            ValueAnimator.AnimatorUpdateListener listener, Runnable doOnEnd, Object... values) {
        // Values go through ArgbEvaluator, so they are meant to be packed ARGB color ints; the
        // listener receives the blended color on each frame.
        final ValueAnimator anim = ValueAnimator.ofObject(colorEvaluator, values);
        anim.addUpdateListener(listener);
        anim.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                anim.removeListener(this);
                if (doOnEnd != null) {
                    doOnEnd.run();
                }
            }
        });
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        return anim;
    }
}
