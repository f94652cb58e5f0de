/*
 * Interstitial adapter contract that separates requestInterstitialAd, given a context, a callback,
 * two bundles and the request, from the showInterstitial call, with the AdLifecycle callbacks
 * added.
 */
package com.zenralix.parallel;

import android.content.Context;
import com.google.android.gms.ads.mediation.LibraryRelinker;
import com.google.android.gms.ads.mediation.MediationRequest;
import android.os.Bundle;

public interface InterstitialAdAdapter extends AdLifecycle{
    void requestInterstitialAd(Context context, LibraryRelinker.Callback callback,
                               Bundle params, MediationRequest request, Bundle extras);
    void showInterstitial();
}
