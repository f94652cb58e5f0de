// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.VideoOptions.
// No ad is ever shown here, so the options are not kept.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
