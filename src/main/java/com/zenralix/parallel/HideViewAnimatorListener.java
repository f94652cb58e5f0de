/*
 * Animator listener that runs when the animation ends. It hides the view while keeping its layout
 * space and resets its vertical offset to zero, so a later show starts from rest. It then removes
 * itself from the animator, so it fires only for that one run.
 */
package com.zenralix.parallel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

final class HideViewAnimatorListener extends SimpleAnimatorListener {
    private View view;
    private ObjectAnimator animator;

    HideViewAnimatorListener(View view, ObjectAnimator animator) {
        this.view = view;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.INVISIBLE);
        view.setTranslationY(0);
        animator.removeListener(this);
    }

}
