package com.zenralix.parallel.ads;

import com.zenralix.parallel.ads.formats.NativeAd;

/**
 * Waits for the ads of one ad network in a load request; a loader hands it ads while it still
 * takes them.
 */
public interface AdReceiver<T> {
    /**
     * Whether this receiver takes another ad now.
     */
    boolean isAccepting();

    /**
     * A missing or expired ad is handed to no receiver.
     */
    static boolean isInvalid(NativeAd ad) {
        return ad == null || ad.isExpired();
    }
}
