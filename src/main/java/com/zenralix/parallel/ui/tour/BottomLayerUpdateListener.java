/*
 * Grows the bottom strip layer from nothing while lifting it: each frame the animated float sets
 * both its height and clip height, and its top goes to startOffset + travelDistance - value.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.ValueAnimator;

final class BottomLayerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private TourIntroFragment owner;
    private int startOffset;
    private int travelDistance;

    BottomLayerUpdateListener(TourIntroFragment owner, int startOffset, int travelDistance) {
        this.owner = owner;
        this.startOffset = startOffset;
        this.travelDistance = travelDistance;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int floatValue = (int) ((Float) valueAnimator.getAnimatedValue()).floatValue();
        owner.bottomLayer.setHeight(floatValue);
        owner.bottomLayer.setClipHeight(floatValue);
        // E.g. startOffset 100, travelDistance 58: value 0 gives y 158, value 58 gives y 100.
        owner.bottomLayer.moveTo(owner.bottomLayer.getLeft(), travelDistance - floatValue + startOffset);
        owner.layerView.notifyUpdate();
    }
}
