/*
 * Narrows the background layer's origin width in step with its animated top, then redraws.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.ValueAnimator;

final class BackgroundLayerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private TourIntroFragment owner;
    private int originWidth;

    BackgroundLayerUpdateListener(TourIntroFragment introFragment, int originWidth) {
        this.owner = introFragment;
        this.originWidth = originWidth;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // With the value running from cardBottom to 0, width = originWidth * value / cardBottom,
        // e.g. 720 * 500 / 1000 = 360; multiplying first keeps integer precision, and cardBottom
        // must be non-zero.
        owner.backgroundLayer.setOriginWidth((originWidth * ((Integer) valueAnimator.getAnimatedValue()).intValue()) / owner.cardBottom);
        owner.backgroundLayer.setTop(((Integer) valueAnimator.getAnimatedValue()).intValue());
        owner.layerView.notifyUpdate();
    }
}
