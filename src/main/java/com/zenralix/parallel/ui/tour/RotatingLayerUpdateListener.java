/*
 * Drives the paper layer's rise: each frame the animated int becomes the layer's top, and the
 * branch either keeps the bottom fixed and crops the bitmap, or shows the whole bitmap moving with
 * the layer.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.ValueAnimator;

import com.zenralix.parallel.widgets.MultiLayerImageView;

final class RotatingLayerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private TourIntroFragment owner;
    private MultiLayerImageView.ImageMatrixRectLayer layer;
    private int limitY;
    private int distance;

    RotatingLayerUpdateListener(TourIntroFragment introFragment, MultiLayerImageView.ImageMatrixRectLayer imageMatrixRectLayer, int limitY, int distance) {
        this.owner = introFragment;
        this.layer = imageMatrixRectLayer;
        this.limitY = limitY;
        this.distance = distance;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        layer.setTop(intValue);
        // For tops at or past limitY - distance the source crop scales with the shown height, e.g.
        // bitmap 434, distance 217, rect height 100 gives 200.
        if (intValue >= limitY - distance) {
            layer.setSourceHeight((layer.getBitmapHeight() * layer.getRectHeight()) / distance);
        } else {
            layer.setSourceHeight(layer.getBitmapHeight());
            layer.setBottom(intValue + distance);
        }
        owner.layerView.notifyUpdate();
    }
}
