package com.zenralix.parallel.ads;

import java.util.List;

/**
 * Told of an interstitial load on the main thread: onLoaded with the ads, or onStart when the load
 * ended with none.
 */
public interface AdPreloadListener {
    void onStart();

    void onLoaded(List ads);
}
