package com.zenralix.parallel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdReceiver;
import com.zenralix.parallel.ads.formats.FbNativeAd;

/**
 * Starts a load of Facebook native ads for one placement (ad source 3). The Audience Network here
 * is the stand-in, which has no native ads, so the load ends in no fill.
 */
public final class FacebookLoaderFactory {
    private FacebookLoaderFactory() {
    }

    /**
     * Throws AdError2 when "key_facebook_placement_id" is missing or empty.
     */
    public static AdFuture<FbNativeAd> createFacebookLoader(Context context, Bundle config,
            AdReceiver<FbNativeAd> receiver) throws AdError2 {
        String placementId = config.getString("key_facebook_placement_id");
        if (TextUtils.isEmpty(placementId)) {
            throw new AdError2("no fb placement id");
        }
        return MultiAdFuture.unfilled(context, config, placementId, receiver);
    }
}
