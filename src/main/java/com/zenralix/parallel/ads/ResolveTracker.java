package com.zenralix.parallel.ads;

import android.os.Bundle;

import com.zenralix.parallel.AdPlacement;
import com.zenralix.parallel.ClickRequest;
import com.zenralix.parallel.FeatureManager;
import com.zenralix.parallel.model.AdRecord;

/**
 * Reports each resolved ad click with the ad it came from, as the click's extras name it.
 */
public final class ResolveTracker implements AdPlacement {
    @Override
    public void onResolved(ClickRequest request, ResolveParams params) {
        Bundle extras = request.getExtras();
        AdRecord record = new AdRecord.Builder()
                .setPkgName(extras.getString("pkgName"))
                .setPsCid(extras.getString("psCid"))
                .setAppId(extras.getString("appId"))
                .setAppIdPs(extras.getString("appIdPs"))
                .setPageId(extras.getString("pageId"))
                .setAdSource(extras.getString("adSource"))
                .setEventTime(String.valueOf(System.currentTimeMillis()))
                .build();
        FeatureManager.trackResolveAdResult(record, params);
    }
}
