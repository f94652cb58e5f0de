/*
 * Slides a view up into place. It is first moved down by its own height, then animated back to
 * zero offset over 400 ms with a decelerating curve. The height is read when the task runs, so for
 * example a view 100 pixels tall starts 100 pixels lower and settles at 0.
 */
package com.zenralix.parallel;

import android.animation.Animator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class SlideInRunnable implements Runnable {
    private View view;

    SlideInRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.setTranslationY(view.getHeight());
        view.animate().translationY(0).setDuration(400).setInterpolator(new DecelerateInterpolator())
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }
}
