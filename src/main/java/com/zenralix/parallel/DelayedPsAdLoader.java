package com.zenralix.parallel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.zenralix.parallel.ads.formats.OfferAdFormat;

import java.util.ArrayList;

/**
 * Loads an interstitial offer of the offer service after "key_get_delay" ms (ad source 7 of the
 * interstitial placement). That service is not on this host, so the load ends in no fill.
 */
public final class DelayedPsAdLoader implements AdLoader<OfferAdFormat> {
    private Handler handler;
    private Runnable loadTask;

    public AdFuture2<OfferAdFormat> load(Context context, Bundle extras) {
        final AdFuture2<OfferAdFormat> future = new AdFuture2<>(extras.getInt("key_page_id", 0), null,
                extras.getInt("key_expected_count", 1));
        handler = new Handler(context.getMainLooper());
        loadTask = new Runnable() {
            @Override
            public void run() {
                future.addAds(new ArrayList<OfferAdFormat>());
            }
        };
        handler.postDelayed(loadTask, extras.getLong("key_get_delay", 0L));
        return future;
    }

    /**
     * Only stops a load that has not run yet.
     */
    @Override
    public void cancel() {
        if (handler != null) {
            handler.removeCallbacks(loadTask);
        }
    }
}
