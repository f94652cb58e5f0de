package com.zenralix.parallel.ui.cleaner;

import android.animation.ValueAnimator;

/**
 * Swaps the result icon: the value runs 1 to 0 over 150 ms, then the new image is set and a second
 * run goes 0 to 1 over 150 ms, 300 ms in all.
 */
final class CleanAssistantActivity$10$4 implements Runnable {
    final CleanAssistantActivity$10 outer;

    CleanAssistantActivity$10$4(CleanAssistantActivity$10 o) {
        outer = o;
    }

    @Override
    public final void run() {
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(150);
        animator.setInterpolator(outer.activity.interpolator);
        animator.addUpdateListener(new CleanAssistantActivity$2(outer.activity.resultIcon));
        animator.addListener(new CleanAssistantActivity$3(animator, new Runnable() {
                private CleanAssistantActivity$10$4 owner = CleanAssistantActivity$10$4.this;

                @Override
                public final void run() {
                    owner.outer.activity.resultIcon.setImageResource(2130837701);
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                    animator.setDuration(150);
                    animator.setInterpolator(owner.outer.activity.interpolator);
                    animator.addUpdateListener(new CleanAssistantActivity$2(owner.outer.activity.resultIcon));
                    animator.addListener(new CleanAssistantActivity$3(animator, null));
                    animator.start();
                }
            }));
        animator.start();
        // The texts change at once and do not wait for the icon animation.
        this.outer.activity.titleView.setText(2131230865);
        this.outer.activity.subtitleView.setText(null);
    }
}
