// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.AdListener,
// which Maven Central does not serve. Only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
