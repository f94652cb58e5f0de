// Stand-in for the Google Mobile Ads (play-services-ads) mediation listener type: the app's
// banner, interstitial and native adapters only take a LibraryRelinker.Callback as the listener of
// a request and call none of its members, so it carries none.
package com.google.android.gms.ads.mediation;

public final class LibraryRelinker {
    private LibraryRelinker() {
    }

    public interface Callback {
    }
}
