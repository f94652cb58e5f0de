/*
 * Posted to the placement's main-thread handler when a load fails; it calls onStart on the
 * request's callback, if one is set.
 */
package com.zenralix.parallel.ads.placement;

final class ErrorCallbackTask implements Runnable {

    private LoadRequest request;

    ErrorCallbackTask(LoadRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        if (this.request.getCallback() != null) {
            this.request.getCallback().onStart();
        }
    }
}
