package com.zenralix.parallel.ads;

import com.zenralix.parallel.model.Offer;

/**
 * The offers the offer service handed over, by page id. The service offers nothing here, so every
 * page is without one.
 */
public final class OfferCache {
    private static final OfferCache instance = new OfferCache();

    public static OfferCache getInstance() {
        return instance;
    }

    public Offer getOffer(String pageId) {
        return null;
    }
}
