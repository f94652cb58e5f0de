/*
 * Builds a MultiAdFuture for an AdMob unit from a configuration Bundle, after checking that a unit
 * id is present.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.ads.AdReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;

public class AdmobLoaderFactory {

    private static volatile boolean initialized;

    public AdmobLoaderFactory() {
        // The class lock makes the flag flip at most once across concurrent constructions.
        synchronized (AdmobLoaderFactory.class) {
            if(!initialized) {
                initialized = true;
            }
        }
    }

    public static MultiAdFuture<EmptyNativeAd> createAdmobLoader(Context context,
             Bundle config, AdReceiver<EmptyNativeAd> nativeLoader) throws AdError2 {
        String googleId = config.getString("key_admob_unit");
        // A missing or empty key_admob_unit fails with AdError2 before anything is built.
        if (TextUtils.isEmpty(googleId)) {
            throw new AdError2("no admob placement id");
        }
        // Without key_page_id the future is tagged page 0.
        int pageId = config.getInt("key_page_id", 0);
        int count = config.getInt("key_expected_count", 1);
        Handler workThread = new Handler(context.getMainLooper());
        return new MultiAdFuture<>(pageId, googleId, nativeLoader);
    }
}
