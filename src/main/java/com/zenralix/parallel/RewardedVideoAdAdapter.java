/*
 * Rewarded video adapter contract that splits initialize, given the request, an id, a listener and
 * two bundles, from loadAd and showVideo, with isInitialized and the AdLifecycle callbacks.
 */
package com.zenralix.parallel;

import android.content.Context;
import com.google.android.gms.ads.mediation.MediationRequest;
import com.google.android.gms.ads.mediation.RewardedVideoAdapterListener;
import android.os.Bundle;

public interface RewardedVideoAdAdapter extends AdLifecycle{

    void initialize(Context context, MediationRequest request, String id,
                   RewardedVideoAdapterListener listener, Bundle params, Bundle extras);

    void loadAd(MediationRequest request, Bundle params, Bundle extras);

    void showVideo();

    boolean isInitialized();
}
