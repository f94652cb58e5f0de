/*
 * Strips every update and lifecycle listener, this one included, from the given animator once it
 * ends, so after one run the animator keeps no references to its listeners.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

final class AnimatorCleanupListener extends AnimatorListenerAdapter {
    private ValueAnimator animator;

    AnimatorCleanupListener(ValueAnimator valueAnimator) {
        animator = valueAnimator;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.animator.removeAllUpdateListeners();
        this.animator.removeAllListeners();
    }
}
