/*
 * Removes itself from the status-bar color animator when that animation ends, so it is not called
 * on a later run.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.zenralix.parallel.SimpleAnimatorListener;

final class ScaleAnimationActivity$5 extends SimpleAnimatorListener {
    private ValueAnimator valueAnimator;

    ScaleAnimationActivity$5(ValueAnimator valueAnimator) {
        this.valueAnimator = valueAnimator;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.valueAnimator.removeListener(this);
    }
}
