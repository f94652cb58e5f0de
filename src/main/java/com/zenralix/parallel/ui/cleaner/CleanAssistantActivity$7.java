package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.zenralix.parallel.SimpleAnimatorListener;

/**
 * Removes itself from the color animator once that animator ends.
 */
final class CleanAssistantActivity$7 extends SimpleAnimatorListener {
    private ValueAnimator animator;

    CleanAssistantActivity$7(ValueAnimator animator) {
        this.animator = animator;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        animator.removeListener(this);
    }
}
