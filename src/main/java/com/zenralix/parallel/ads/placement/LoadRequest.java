/*
 * Parameters of one ad load, assembled through Builder: the expected ad count, defaulting to 1,
 * the preload callback used by the posted result tasks, an ad listener, and receivers looked up by
 * ad source.
 */
package com.zenralix.parallel.ads.placement;

import com.zenralix.parallel.ads.AdReceiver;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.AdPreloadListener;
import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.HashMap;

public final class LoadRequest {

    private int expectedCount = 1;
    private AdPreloadListener callback;
    private HashMap<Integer, AdReceiver<? extends NativeAd>> pendingFutures;
    private AdLoadCallback adListener;

    public LoadRequest() {
        this.pendingFutures = new HashMap();
    }

    public final AdLoadCallback getAdListener() {
        return adListener;
    }

    /**
     * Looks up by ad source key; null when nothing is stored for it.
     */
    public final AdReceiver<? extends NativeAd> getFuture(int action) {
        return this.pendingFutures.get(action);
    }

    public final AdPreloadListener getCallback() {
        return this.callback;
    }

    public final int getExpectedCount() {
        return expectedCount;
    }

    public static final class Builder {

        /**
         * Setters mutate this one instance and build returns it without copying, so setter calls
         * after build still change the built request.
         */
        private LoadRequest request = new LoadRequest();

        public final Builder setAdListener(AdLoadCallback listener) {
            request.adListener = listener;
            return this;
        }

        public final Builder setCallback(AdPreloadListener callback) {
            request.callback = callback;
            return this;
        }

        public final Builder setSingleCount() {
            request.expectedCount = 1;
            return this;
        }

        public final LoadRequest build() {
            return request;
        }
    }
}
