/*
 * Banner adapter contract: requestBannerAd takes a context, a callback, parameter and extras
 * bundles, a size and the request, and getBannerView returns a View; the lifecycle calls come from
 * AdLifecycle.
 */
package com.zenralix.parallel;

import android.content.Context;
import com.google.android.gms.ads.mediation.LibraryRelinker;
import com.google.android.gms.ads.mediation.MediationRequest;
import android.os.Bundle;
import android.view.View;

public interface BannerAdAdapter extends AdLifecycle{
    void requestBannerAd(Context context, LibraryRelinker.Callback callback, Bundle params,
                         com.google.android.gms.ads.AdSize adSize, MediationRequest request, Bundle extras);
    View getBannerView();
}
