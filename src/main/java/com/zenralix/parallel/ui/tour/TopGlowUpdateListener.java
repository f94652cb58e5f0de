/*
 * Slides the top glow layer vertically: each frame the animated float is truncated to an int y for
 * topGlow, then the layer view redraws; the animator must produce floats.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.ValueAnimator;

final class TopGlowUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private TourIntroFragment owner;

    TopGlowUpdateListener(TourIntroFragment tourIntroFragment) {
        this.owner = tourIntroFragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        owner.topGlow.moveToY((int) ((Float) valueAnimator.getAnimatedValue()).floatValue());
        owner.layerView.notifyUpdate();
    }
}
