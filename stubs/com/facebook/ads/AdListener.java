// Stand-in for Facebook Audience Network (audience-network-sdk) com.facebook.ads.AdListener.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
