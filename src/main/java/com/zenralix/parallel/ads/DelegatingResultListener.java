package com.zenralix.parallel.ads;

import android.net.Uri;

import com.zenralix.parallel.ClickRequest;

import java.lang.ref.WeakReference;

/**
 * Hands a click's resolve result on to the screen waiting for it, holding the screen weakly so a
 * resolve that outlives it keeps no closed screen alive.
 */
public final class DelegatingResultListener implements ClickRequest.ResolveListener {
    private final WeakReference<ClickRequest.ResolveListener> target;

    public DelegatingResultListener(ClickRequest.ResolveListener target) {
        this.target = new WeakReference<>(target);
    }

    @Override
    public void onResolved(ClickRequest request, boolean success, Uri uri, String url, boolean isDeepLink) {
        ClickRequest.ResolveListener listener = target.get();
        if (listener != null) {
            listener.onResolved(request, success, uri, url, isDeepLink);
        }
    }
}
