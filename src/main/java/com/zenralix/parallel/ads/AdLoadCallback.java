package com.zenralix.parallel.ads;

import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.List;

/**
 * What a screen hears from a placement load, on the main thread: the loaded ads, or the error that
 * ended the load (no fill, no network, no policy).
 */
public interface AdLoadCallback {
    void onLoaded2(List<NativeAd> ads);

    void onClick2(AdError2 error);
}
