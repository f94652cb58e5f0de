package com.zenralix.parallel;

/**
 * Makes the AdPlacement that hears one resolve; the app gives DeepLinkResolver one that tracks
 * each outcome.
 */
public abstract class AdPlacementFactory {
    public abstract AdPlacement create();
}
