/*
 * Abstract base for native ads. Subclasses map their source's data onto the getters (title,
 * images, rating, click URL and so on) and build and bind views. The base keeps extras, a priority
 * and a synchronized listener set that is told about clicks and impressions. destroy removes the
 * ad from the shared AdLoadCache before clearing listeners. The nested types carry image sizes,
 * ratings, the app-or-content kind, and the views that bindView fills.
 */
package com.zenralix.parallel.ads.formats;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenralix.parallel.ads.AdConfig;
import com.zenralix.parallel.ads.AdLoadCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class NativeAd {
    private Bundle extras;
    /**
     * Created at declaration, while extras is created in the constructor; both exist before any
     * subclass constructor body runs.
     */
    protected Set<NativeAdListener> listeners = Collections.synchronizedSet(new HashSet());
    private int priority;

    public static final class ImageInfo {
        private int height;
        private String url;
        private int width;

        public ImageInfo(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public final String getUrl() {
            return this.url;
        }

        public final int getWidth() {
            return this.width;
        }

        public final int getHeight() {
            return this.height;
        }
    }

    /**
     * Subclasses fire these; ProducerNativeAd calls onClick2 when its view is tapped and
     * onImpression when the view first counts as visible.
     */
    public interface NativeAdListener {
        void onClick2(NativeAd nativeAd);

        void onImpression(NativeAd nativeAd);
    }

    public static final class Rating {
        private double value;

        public Rating(double value) {
            this.value = value;
        }

        public final double getValue() {
            return this.value;
        }
    }

    /**
     * Each constant pairs the text that toString returns with an int from AdConfig, which
     * getOrdinal returns. That int is separate from Enum.ordinal(), which stays 0 for APP and 1
     * for CONTENT.
     */
    public enum AdType {
        APP("app", AdConfig.AD_TYPE_APP),
        CONTENT("content", AdConfig.AD_TYPE_CONTENT);
        
        private final String adType;
        private final int ordinal;

        private AdType(String type, Integer ordinal) {
            this.adType = type;
            this.ordinal = ordinal.intValue();
        }

        @Override
        public final String toString() {
            return this.adType;
        }

        public final int getOrdinal() {
            return this.ordinal;
        }
    }

    /**
     * Fields are package-private so bindView in this package reads them directly. Each setter
     * returns this, as in new ViewHolder().setTitleView(t).setIconView(i); slots left unset stay
     * null and ProducerNativeAd.bindView skips them.
     */
    public static final class ViewHolder {
        View callToActionView;
        View descriptionView;
        View iconView;
        View mediaView;
        View titleView;

        public final ViewHolder setIconView(View iconView) {
            this.iconView = iconView;
            return this;
        }

        public final ViewHolder setTitleView(View titleView) {
            this.titleView = titleView;
            return this;
        }

        public final ViewHolder setMediaView(View mediaView) {
            this.mediaView = mediaView;
            return this;
        }

        public final ViewHolder setDescriptionView(View descriptionView) {
            this.descriptionView = descriptionView;
            return this;
        }

        public final ViewHolder setCallToActionView(View callToActionView) {
            this.callToActionView = callToActionView;
            return this;
        }
    }

    public abstract View createView(Context context, View view);

    public abstract void bindView(Context context, ViewHolder viewHolder);

    public abstract String getAppId();

    public abstract ImageInfo getBanner();

    public abstract String getCallToAction();

    public abstract String getClickUrl();

    public abstract String getDescription();

    public abstract ImageInfo getIcon();

    public abstract ImageInfo getLogo();

    public abstract String getPackageName();

    public abstract String getPrivacyUrl();

    public abstract long getResolveTimeout();

    public abstract Rating getRating();

    public abstract String getSocialContext();

    public abstract String getTitle();

    public abstract AdType getType();

    public abstract int getTypeId();

    public abstract boolean isExpired();

    public abstract void registerClick(View view);

    public abstract void unregisterView();

    public NativeAd() {
        this.extras = new Bundle();
    }

    public final Bundle getExtras() {
        return this.extras;
    }

    public final void addListener(NativeAdListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The ad leaves the cache first, then listeners are dropped; ProducerNativeAd overrides this
     * to also cancel image loads and stop its impression check.
     */
    public void destroy() {
        AdLoadCache.getInstance().removeAd(this);
        clearListeners();
    }

    public final void clearListeners() {
        this.listeners.clear();
    }

    public int getPriority() {
        return this.priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * False when getType returns null, as it does in EmptyNativeAd.
     */
    public final boolean isAppAd() {
        return getType() == AdType.APP;
    }

    /**
     * Empty hook; ProducerNativeAd overrides it to cancel pending image requests.
     */
    public void reset() {
    }

    /**
     * No-op hook, called once the view from createView is in the window's hierarchy.
     */
    public void onAttached() {
    }

    @Override
    public String toString() {
        // Simple class name plus the hex hashCode, for example ProducerNativeAd@1a2b3c.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
