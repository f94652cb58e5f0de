/*
 * Posted to the main-thread handler after a successful load; it passes the ad list to the request
 * callback's onLoaded when a callback is set.
 */
package com.zenralix.parallel.ads.placement;

import java.util.List;

final class SuccessCallbackTask implements Runnable {

    private List ads;
    private LoadRequest request;

    SuccessCallbackTask(LoadRequest request, List ads) {
        this.request = request;
        this.ads = ads;
    }

    @Override
    public final void run() {
        if (this.request.getCallback() != null) {
            this.request.getCallback().onLoaded(this.ads);
        }
    }
}
