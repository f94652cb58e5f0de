// Stand-in for Facebook Audience Network (audience-network-sdk) com.facebook.ads.InterstitialAdListener.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
