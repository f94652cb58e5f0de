package com.zenralix.parallel.ads;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.FeatureManager;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.model.AdRecord;

/**
 * Reports what happens to a native ad a screen shows: its impression as a show record (type "1"),
 * its click as a click record.
 */
public class AdEventTracker2 implements NativeAd.NativeAdListener {
    @Override
    public synchronized void onImpression(NativeAd ad) {
        AdManager.AdPolicy.reportImpression(ad);
        AdRecord record = AdManager.policy.toAdRecord(ad);
        record.setEventType("1");
        FeatureManager.recordEvent(record);
    }

    @Override
    public void onClick2(NativeAd ad) {
        FeatureManager.trackOfferClickRecord(AdManager.policy.toAdRecord(ad));
    }
}
