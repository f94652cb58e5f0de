/*
 * Passes native ad events to the result card: a click on the ad fades the card out and closes it,
 * and an impression marks the cached placement as shown.
 */
package com.zenralix.parallel.ui.cleaner;

import com.zenralix.parallel.ads.formats.NativeAd;

final class CleanResultFragmentAdListener implements NativeAd.NativeAdListener {

    private CleanResultFragment fragment;

    CleanResultFragmentAdListener(CleanResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick2(NativeAd ad) {
        fragment.dismissWithAnimation();
    }

    @Override public final void onImpression(NativeAd ad) {
        // The placement is null when none was cached alongside the ad.
        if (fragment.adPlacement != null) {
            fragment.adPlacement.markShown();
        }
    }
}
