// Stand-in for Facebook Audience Network (audience-network-sdk) com.facebook.ads.InterstitialAd.
// It loads nothing and calls no server: every loadAd reports AdError.NO_FILL to the listener,
// on the main thread as the SDK does.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final InterstitialAdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            });
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        adListener = null;
    }
}
