package com.zenralix.parallel;

import android.content.Context;
import android.os.Bundle;

import com.zenralix.parallel.ads.AdReceiver;
import com.zenralix.parallel.ads.formats.PsOfferAdFormat;

/**
 * Loads native offers of the offer service for one placement (ad source 7). That service is not on
 * this host, so the load ends in no fill.
 */
public final class PsAdLoader {
    public AdFuture<PsOfferAdFormat> loadAd(Context context, Bundle config,
            AdReceiver<PsOfferAdFormat> receiver) {
        return MultiAdFuture.unfilled(context, config, null, receiver);
    }
}
