package com.zenralix.parallel.ads.formats;

/**
 * A native ad made of an offer of the offer service (ad source 7). That service is not on this
 * host, so no subclass is made here.
 */
public abstract class PsOfferAdFormat extends NativeAd {
    public abstract String getAppIdPs();

    public abstract long getPsCid();

    public abstract String getReasonApp();
}
