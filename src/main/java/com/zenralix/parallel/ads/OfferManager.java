package com.zenralix.parallel.ads;

/**
 * Offers come from the separate offer service (com.phantom). That service offers nothing here,
 * so offers stay off: nothing is fetched and no page shows one.
 */
public final class OfferManager {
    private static final OfferManager instance = new OfferManager();

    public static OfferManager getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean shouldShowOffer() {
        return isEnabled();
    }

    /**
     * The offer service has no offer for any app, so there is nothing to fetch.
     */
    public void fetchOffer(String packageName) {
    }
}
