package com.zenralix.parallel.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A native ad of Facebook Audience Network (ad source 3). The network here is the stand-in, which
 * fills no native ads, so no subclass is made on this host.
 */
public abstract class FbNativeAd extends NativeAd {

    /**
     * The view a Facebook native ad renders in; the network tracks its impression and clicks there.
     */
    public static class AdViewContainer extends FrameLayout {
        public AdViewContainer(Context context) {
            super(context);
        }
    }

    public abstract void attachAdViewContainer(AdViewContainer container);
}
