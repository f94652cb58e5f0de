package com.zenralix.parallel;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * An ad click to be resolved: its click URLs are followed to the app-store page they lead to
 * (see DeepLinkResolver). The extras travel with it for the trackers.
 */
public class ClickRequest {
    private final Bundle extras = new Bundle();
    private String packageName;
    private List<String> clickUrls;
    private int timeoutMs = 15000;
    private volatile ResolveListener resolveListener;

    public interface ResolveListener {
        /**
         * uri and url are the store page found (uri null when none was); isDeepLink is true for a
         * market: link.
         */
        void onResolved(ClickRequest request, boolean success, Uri uri, String url, boolean isDeepLink);
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<String> getClickUrls() {
        return this.clickUrls;
    }

    public void setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    /**
     * A value of 0 or less keeps the default of 15 s.
     */
    public void setTimeoutMs(int timeoutMs) {
        if (timeoutMs > 0) {
            this.timeoutMs = timeoutMs;
        }
    }

    public ResolveListener getResolveListener() {
        return this.resolveListener;
    }

    public void setResolveListener(ResolveListener resolveListener) {
        this.resolveListener = resolveListener;
    }
}
