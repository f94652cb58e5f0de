package com.zenralix.parallel.ads;

import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.utility.EscapeProguard;

/**
 * The producer ad source (source 2): its ads wait in the PersistentAdQueue as AdItems.
 */
public final class AdProducer {
    private AdProducer() {
    }

    /**
     * One queued producer ad, stored as JSON. expireTime is a wall-clock time in ms; 0 never
     * expires.
     */
    public static final class AdItem implements EscapeProguard {
        @JSONField(name = "title")
        private String title;
        @JSONField(name = "pkgName")
        private String pkgName;
        @JSONField(name = "appId")
        private String appId;
        @JSONField(name = "iconUrl")
        private String iconUrl;
        @JSONField(name = "banner")
        private String banner;
        @JSONField(name = "bannerWidth")
        private int bannerWidth;
        @JSONField(name = "bannerHeight")
        private int bannerHeight;
        @JSONField(name = "appShortDesc")
        private String appShortDesc;
        @JSONField(name = "ctaBtn")
        private String ctaBtn;
        @JSONField(name = "rating")
        private String rating;
        @JSONField(name = "clickUrl")
        private String clickUrl;
        @JSONField(name = "offerResolveTimeout")
        private long offerResolveTimeout;
        @JSONField(name = "expireTime")
        private long expireTime;

        public String getTitle() {
            return title;
        }

        public String getPkgName() {
            return pkgName;
        }

        public String getAppId() {
            return appId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getBanner() {
            return banner;
        }

        public int getBannerWidth() {
            return bannerWidth;
        }

        public int getBannerHeight() {
            return bannerHeight;
        }

        public String getAppShortDesc() {
            return appShortDesc;
        }

        public String getCtaBtn() {
            return ctaBtn;
        }

        public String getRating() {
            return rating;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public long getOfferResolveTimeout() {
            return offerResolveTimeout;
        }

        public long getExpireTime() {
            return expireTime;
        }

        @JSONField(serialize = false)
        public boolean isExpired() {
            return expireTime > 0 && System.currentTimeMillis() > expireTime;
        }
    }
}
