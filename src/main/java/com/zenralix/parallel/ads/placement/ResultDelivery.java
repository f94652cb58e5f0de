/*
 * Runnable run on the handler that hands the loaded ads to the request's listener through
 * onLoaded2. It does nothing when the listener is gone.
 */
package com.zenralix.parallel.ads.placement;

import java.util.List;

final class ResultDelivery implements Runnable {
    private LoadRequest request;
    private List ads;

    ResultDelivery(LoadRequest request2, List ads2) {
        this.request = request2;
        this.ads = ads2;
    }

    @Override
    public final void run() {
        if (this.request.getAdListener() != null) {
            this.request.getAdListener().onLoaded2(this.ads);
        }
    }
}
