// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.VideoController;
// the app only holds it.
package com.google.android.gms.ads;

public final class VideoController {
}
