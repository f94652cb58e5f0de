// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.formats.NativeAdOptions.
// No ad is ever loaded here, so the options are not kept.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public Builder setRequestMultipleImages(boolean multiple) {
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public Builder setVideoOptions(VideoOptions options) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
