/*
 * Listener on the status-bar color animation of startScaleAnimation that finishes the reverse
 * (shrink) direction. When the animation ends, it detaches itself; when reversing, it also hides
 * the target view (4 is View.INVISIBLE) and runs the end action, while going forward it only
 * detaches.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.animation.Animator;
import android.view.View;

import com.zenralix.parallel.SimpleAnimatorListener;

final class ScaleAnimationActivity$3 extends SimpleAnimatorListener {
    private Animator targetAnimator;
    private boolean reverse;
    private View view;
    private Runnable endAction;

    ScaleAnimationActivity$3(Animator animator, boolean reverse, View view, Runnable runnable) {
        this.targetAnimator = animator;
        this.reverse = reverse;
        this.view = view;
        this.endAction = runnable;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.targetAnimator.removeListener(this);
        if (this.reverse) {
            this.view.setVisibility(4);
            if (this.endAction != null) {
                this.endAction.run();
            }
        }
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }
}
