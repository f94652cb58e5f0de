package com.zenralix.parallel.ads;

/**
 * Codes of the two kinds of ad that the ad records carry as "adType": an app to install or
 * content to read.
 */
public final class AdConfig {
    public static final Integer AD_TYPE_APP = 1;
    public static final Integer AD_TYPE_CONTENT = 2;

    /**
     * The kind a record gets when nothing says otherwise.
     */
    public static final int defaultAdType = AD_TYPE_APP;

    /**
     * The kind of the ads the search and incognito-install screens show: apps.
     */
    public static final int adType = AD_TYPE_APP;

    private AdConfig() {
    }
}
