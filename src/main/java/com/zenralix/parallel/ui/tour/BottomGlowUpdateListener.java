/*
 * Slides the bottom glow layer vertically: each frame the animated float, truncated toward zero,
 * becomes its y, then the layer view redraws; the animator must produce floats.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.ValueAnimator;

final class BottomGlowUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private TourIntroFragment owner;

    BottomGlowUpdateListener(TourIntroFragment tourIntroFragment) {
        this.owner = tourIntroFragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        owner.bottomGlow.moveToY((int) ((Float) valueAnimator.getAnimatedValue()).floatValue());
        owner.layerView.notifyUpdate();
    }
}
