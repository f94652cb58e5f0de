// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.mediation.NativeAdMapping:
// the base of the app-install and content ad mappings; they use none of its members.
package com.google.android.gms.ads.mediation;

public abstract class NativeAdMapping {
}
