/*
 * Hands control back to the fragment when the final flip ends: the owner's finishRunnable is
 * posted on its root view to run 600 ms later, a post that onDestroyView removes again.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.Animator;

import com.zenralix.parallel.SimpleAnimatorListener;

final class FinishAnimatorListener extends SimpleAnimatorListener {
    private TourIntroFragment owner;

    FinishAnimatorListener(TourIntroFragment tourIntroFragment) {
        this.owner = tourIntroFragment;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        if (owner.listener != null) {
            TourAnimationFragment.FinishListener unused = owner.listener;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        owner.rootView.postDelayed(owner.finishRunnable, 600);
    }
}
