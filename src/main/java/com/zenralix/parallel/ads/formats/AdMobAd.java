/*
 * Wraps a Google Mobile Ads interstitial as an AdFormat with type code 4 and no store id. show
 * acts only once the interstitial reports it is loaded. The public notify methods pass clicks,
 * shows and dismissals on to a snapshot of the listeners.
 */
package com.zenralix.parallel.ads.formats;

public final class AdMobAd extends AdFormat {
    private com.google.android.gms.ads.InterstitialAd interstitial;

    public AdMobAd(com.google.android.gms.ads.InterstitialAd interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public final int getType() {
        return 4;
    }

    @Override
    public final String getStoreId() {
        return null;
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        // After this, show sees null and does nothing, so the ad cannot be shown again.
        this.interstitial = null;
    }

    @Override
    public final void show() {
        if (this.interstitial != null && this.interstitial.isLoaded()) {
            this.interstitial.show();
        }
    }

    public final void notifyClicked() {
        // The set is copied to an array first, so a callback that adds or removes listeners
        // doesn't disturb the loop; null entries are skipped.
        for (AdListener listener : (AdListener[]) this.listeners.toArray(new AdListener[this.listeners.size()])) {
            if (listener != null) {
                listener.onClicked(this);
            }
        }
    }

    public final void notifyShown() {
        for (AdListener adListener : (AdListener[]) this.listeners.toArray(new AdListener[this.listeners.size()])) {
            adListener.onShown(this);
        }
    }

    public final void notifyDismissed() {
        for (AdListener adListener : (AdListener[]) this.listeners.toArray(new AdListener[this.listeners.size()])) {
            adListener.onDismissed();
        }
    }
}
