/*
 * Animator listener that removes itself from the animator it was given once the animation ends, so
 * the finished animator keeps no reference to it.
 */
package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.zenralix.parallel.SimpleAnimatorListener;

final class SelfRemovingAnimatorListener extends SimpleAnimatorListener{

    private ValueAnimator animator;

    SelfRemovingAnimatorListener(ValueAnimator animator){
        this.animator = animator;
    }

    @Override
    public final void onAnimationEnd(Animator animation){
        animator.removeListener(this);
    }
}
