/*
 * Runs the given action when a Y-axis flip set ends; cells other than the last pass null, so only
 * the last one acts.
 */
package com.zenralix.parallel.ui.ads;

import android.animation.Animator;

import com.zenralix.parallel.SimpleAnimatorListener;

final class EndActionListenerY extends SimpleAnimatorListener {
    private Runnable endAction;

    EndActionListenerY(Runnable endAction) {
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (endAction != null)
            endAction.run();
    }
}
