// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.mediation.MediationAdRequest:
// the targeting a mediation adapter is handed with each request.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface MediationRequest {
    Date getBirthday();

    int getGender();

    Set<String> getKeywords();

    Location getLocation();

    boolean isTestDevice();

    int getChildDirectedTag();

    boolean shouldReturnUrlsForImages();
}
