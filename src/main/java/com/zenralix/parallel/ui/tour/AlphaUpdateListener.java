/*
 * Fades both glow layers of the owning fragment together: each frame's animated int (0 to 255)
 * becomes the alpha of topGlow and bottomGlow, then the layer view redraws.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.ValueAnimator;

final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private TourIntroFragment owner;

    AlphaUpdateListener(TourIntroFragment tourIntroFragment) {
        this.owner = tourIntroFragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        owner.topGlow.setAlpha(intValue);
        owner.bottomGlow.setAlpha(intValue);
        owner.layerView.notifyUpdate();
    }
}
