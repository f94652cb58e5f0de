/*
 * Adapts an Animator's start and end events to an AnimationCallback, so ClingView.hide can detach
 * the view once the fade-out finishes; a null callback turns both events into no-ops.
 */
package com.zenralix.parallel.ui.tour.cling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class HideAnimatorListener extends AnimatorListenerAdapter {

    private AnimationFactory.AnimationCallback callback;

    HideAnimatorListener(AnimationFactory.AnimationCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {

        if (callback != null) {
            callback.onEnd();
        }
    }
}
