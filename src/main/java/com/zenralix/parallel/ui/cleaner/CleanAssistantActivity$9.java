package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.zenralix.parallel.SimpleAnimatorListener;

/**
 * After the entrance animation, starts the sweep and an endless 10 s linear turn of the icon from
 * 360 to 0 degrees.
 */
final class CleanAssistantActivity$9 extends SimpleAnimatorListener {
    private CleanAssistantActivity activity;
    private ViewPropertyAnimator animator;

    CleanAssistantActivity$9(CleanAssistantActivity activity, ViewPropertyAnimator animator) {
        this.activity = activity;
        this.animator = animator;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // This is still the ViewPropertyAnimator field; the local declared below shadows it from
        // then on. A view keeps its ViewPropertyAnimator listener for later animate() calls, so
        // the listener is cleared here.
        animator.setListener(null);
        activity.sweepView.startRotation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(activity.iconView, View.ROTATION, 360, 0);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(10000);
        // Kept so onDestroy can cancel it.
        activity.rotateAnimator = animator;
        activity.rotateAnimator.start();
    }
}
