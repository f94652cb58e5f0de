/*
 * Wraps an Audience Network interstitial from the com.facebook.ads SDK as an AdFormat with type
 * code 3. getStoreId reads the advertised app's store id out of the SDK's internal objects through
 * reflection on every call. The Field handles it needs are cached in static fields shared by all
 * instances. clearListeners also destroys the wrapped ad, and the notify methods forward callbacks
 * to a copy of the listener set.
 */
package com.zenralix.parallel.ads.formats;

import Reflection.ReflectUtils;

import com.facebook.ads.InterstitialAd;

import java.lang.reflect.Field;

public final class FacebookInterstitialAd extends AdFormat {
    /**
     * These are looked up lazily on first use and then reused by every instance.
     */
    private static Field adField;
    private static Field adapterField;
    private static Field controllerField;
    private static Field storeIdField;
    private InterstitialAd interstitialAd;
    private String storeId;

    public FacebookInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public final int getType() {
        return 3;
    }

    // Walks the SDK's internal objects by reflection and extracts the store_id parameter from the ad markup.
    private String findStoreId() {
        String str = null;
        try {
            if (adField == null) {
                adField = ReflectUtils.findField(this.interstitialAd, "d");
            }
            // The chain runs from the interstitial's field d to a controller, then its field p to
            // an adapter, then its field f to an object whose field a holds the markup string.
            Object obj = adField.get(this.interstitialAd);
            if (controllerField == null) {
                controllerField = ReflectUtils.findField("com.facebook.ads.internal.DisplayAdController", "p");
            }
            obj = controllerField.get(obj);
            if (adapterField == null) {
                adapterField = ReflectUtils.findField("com.facebook.ads.internal.adapters.k", "f");
            }
            obj = adapterField.get(obj);
            if (storeIdField == null) {
                storeIdField = ReflectUtils.findField("com.facebook.ads.internal.adapters.n", "a");
            }
            String str2 = (String) storeIdField.get(obj);
            // Cuts from store_id= up to store_url=. For example, "x&store_id=123&store_url=y"
            // gives "store_id=123&", and the next line keeps the text between '=' and '&', here
            // "123".
            str2 = str2.substring(str2.indexOf("store_id="), str2.indexOf("store_url="));
            this.storeId = str2.substring(str2.indexOf("=") + 1, str2.indexOf("&"));
            str = this.storeId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    public final String getStoreId() {
        // Nothing is cached here, so each call walks the reflection chain again.
        return findStoreId();
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        if (this.interstitialAd != null) {
            // Releases the SDK ad along with the listeners.
            this.interstitialAd.destroy();
        }
    }

    @Override
    public final void show() {
        if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            this.interstitialAd.show();
        }
    }

    public final void notifyClicked() {
        for (AdListener listener : (AdListener[]) this.listeners.toArray(new AdListener[this.listeners.size()])) {
            if (listener != null) {
                listener.onClicked(this);
            }
        }
    }

    public final void notifyShown() {
        for (AdListener adListener : (AdListener[]) this.listeners.toArray(new AdListener[this.listeners.size()])) {
            adListener.onShown(this);
        }
    }

    public final void notifyDismissed() {
        for (AdListener adListener : (AdListener[]) this.listeners.toArray(new AdListener[this.listeners.size()])) {
            adListener.onDismissed();
        }
    }
}
