package com.zenralix.parallel.ads.formats;

import com.zenralix.parallel.ads.AdConfig;

/**
 * A full-screen offer of the offer service, shown as an interstitial. That service is not on this
 * host, so no subclass is made here.
 */
public abstract class OfferAdFormat extends AdFormat {

    public enum AdType {
        APP(AdConfig.AD_TYPE_APP);

        private final int ordinal;

        AdType(int ordinal) {
            this.ordinal = ordinal;
        }

        /**
         * The code ad records carry as "adType", not Enum.ordinal().
         */
        public int getOrdinal() {
            return ordinal;
        }
    }

    public abstract String getAppId();

    public abstract String getAppIdPs();

    public abstract long getPsCid();

    public abstract String getReasonApp();
}
