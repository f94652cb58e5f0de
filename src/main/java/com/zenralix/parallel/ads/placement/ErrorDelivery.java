/*
 * Runnable that a handler runs to pass a load failure to the request's listener through onClick2.
 */
package com.zenralix.parallel.ads.placement;

import com.zenralix.parallel.ads.AdError2;

final class ErrorDelivery implements Runnable {
    private LoadRequest request;
    private AdError2 error;

    ErrorDelivery(LoadRequest request2, AdError2 adError) {
        this.request = request2;
        this.error = adError;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so a listener cleared after posting receives nothing.
        if (this.request.getAdListener() != null) {
            this.request.getAdListener().onClick2(this.error);
        }
    }
}
