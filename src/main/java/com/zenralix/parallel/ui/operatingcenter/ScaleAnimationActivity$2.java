/*
 * Listener for the overlay's alpha animation in startScaleAnimation. When the animation starts, it
 * makes the overlay visible (0 is View.VISIBLE) so the view can fade. When it ends, the listener
 * detaches itself and, only in the forward (grow) direction, runs the end action, since that
 * direction plays the overlay fade last.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.zenralix.parallel.SimpleAnimatorListener;

final class ScaleAnimationActivity$2 extends SimpleAnimatorListener {
    private View view;
    private ObjectAnimator objectAnimator;
    private boolean reverse;
    private Runnable endAction;

    ScaleAnimationActivity$2(View view, ObjectAnimator objectAnimator, boolean reverse, Runnable runnable) {
        this.view = view;
        this.objectAnimator = objectAnimator;
        this.reverse = reverse;
        this.endAction = runnable;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        this.view.setVisibility(0);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.objectAnimator.removeListener(this);
        if (!this.reverse && this.endAction != null) {
            this.endAction.run();
        }
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }
}
