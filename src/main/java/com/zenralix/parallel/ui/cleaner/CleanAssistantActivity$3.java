package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.zenralix.parallel.SimpleAnimatorListener;

/**
 * Detaches itself and all update listeners when the animation ends, then runs the follow-up action
 * if one was given.
 */
final class CleanAssistantActivity$3 extends SimpleAnimatorListener {
    private ValueAnimator animator;
    private Runnable endAction;

    CleanAssistantActivity$3(ValueAnimator animator, Runnable runnable) {
        this.animator = animator;
        this.endAction = runnable;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.animator.removeListener(this);
        this.animator.removeAllUpdateListeners();
        if (this.endAction != null) {
            this.endAction.run();
        }
    }
}
