/*
 * A NativeAd with no content: every getter returns null, 0 or false, and the click, unregister and
 * bind methods do nothing. Callers get a NativeAd object where no real ad exists, but code using
 * it must still cope with null text, images, type and view.
 */
package com.zenralix.parallel.ads.formats;

import android.content.Context;
import android.view.View;

public final class EmptyNativeAd extends NativeAd {
    @Override
    public final ImageInfo getIcon() {
        return null;
    }

    @Override
    public final ImageInfo getBanner() {
        return null;
    }

    @Override
    public final String getTitle() {
        return null;
    }

    @Override
    public final String getDescription() {
        return null;
    }

    @Override
    public final String getSocialContext() {
        return null;
    }

    @Override
    public final String getCallToAction() {
        return null;
    }

    @Override
    public final String getPrivacyUrl() {
        return null;
    }

    @Override
    public final String getAppId() {
        return null;
    }

    @Override
    public final ImageInfo getLogo() {
        return null;
    }

    @Override
    public final Rating getRating() {
        return null;
    }

    /**
     * Null rather than an AdType, so NativeAd.isAppAd returns false for this class.
     */
    @Override
    public final AdType getType() {
        return null;
    }

    @Override
    public final void registerClick(View view) {
    }

    @Override
    public final void unregisterView() {
    }

    @Override
    public final String getPackageName() {
        return null;
    }

    @Override
    public final int getTypeId() {
        // Type id 0, distinct from the 2 that ProducerNativeAd reports.
        return 0;
    }

    @Override
    public final boolean isExpired() {
        // Never reports expiry, so an expiry check alone won't drop it.
        return false;
    }

    @Override
    public final String getClickUrl() {
        return null;
    }

    @Override
    public final long getResolveTimeout() {
        return 0;
    }

    @Override
    public final View createView(Context context, View hostView) {
        // Returns null instead of hostView, unlike ProducerNativeAd, so a caller that adds the
        // returned view to a layout must check for null.
        return null;
    }

    @Override
    public final void bindView(Context context, ViewHolder viewHolder) {
    }
}
