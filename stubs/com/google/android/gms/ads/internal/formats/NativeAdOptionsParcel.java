// Stand-in for the Google Mobile Ads (play-services-ads) parcel that carries native ad options
// in a mediation request; only the fields the app reads.
package com.google.android.gms.ads.internal.formats;

public final class NativeAdOptionsParcel {
    public int versionCode;
    public boolean shouldReturnUrlsForImageAssets;
    public int imageOrientation;
    public boolean shouldRequestMultipleImages;
    public int adChoicesPlacement;
    public VideoOptionsParcel videoOptionsParcel;

    public static final class VideoOptionsParcel {
        public boolean startMuted;
    }
}
