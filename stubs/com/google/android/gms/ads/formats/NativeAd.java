// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.formats.NativeAd;
// the app only holds its images.
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
    public abstract static class Image {
    }
}
