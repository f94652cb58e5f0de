// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.MobileAds.
// Initialising does nothing here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
