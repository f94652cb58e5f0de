package com.zenralix.parallel;

import com.zenralix.parallel.ads.ResolveParams;

/**
 * Hears how one ad click's links resolved: DeepLinkResolver takes one from its AdPlacementFactory
 * for each resolve and reports the request with its outcome.
 */
public interface AdPlacement {
    void onResolved(ClickRequest request, ResolveParams params);
}
