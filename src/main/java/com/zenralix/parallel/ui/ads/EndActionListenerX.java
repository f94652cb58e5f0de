/*
 * Runs the given action when the animator set it listens to ends; a null action, as for the header
 * flip, does nothing.
 */
package com.zenralix.parallel.ui.ads;

import android.animation.Animator;

import com.zenralix.parallel.SimpleAnimatorListener;

final class EndActionListenerX extends SimpleAnimatorListener {
    private Runnable endAction;

    EndActionListenerX(Runnable endAction) {
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (endAction != null)
            endAction.run();
    }
}
