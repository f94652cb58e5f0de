package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import com.zenralix.parallel.SimpleAnimatorListener;

/**
 * Finishes the screen when the fade-out ends; CleanResultActivity has already been launched by
 * then.
 */
final class CleanAssistantActivity$8 extends SimpleAnimatorListener {
    private CleanAssistantActivity activity;
    private ObjectAnimator animator;

    CleanAssistantActivity$8(CleanAssistantActivity activity, ObjectAnimator animator) {
        this.activity = activity;
        this.animator = animator;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        animator.removeListener(this);
        activity.finish();
    }
}
