/*
 * Abstract base for full-screen ad formats. Subclasses supply the store id, a numeric type code
 * and how to show the ad. The base keeps a thread-safe listener set, a Bundle of extras and a
 * priority that callers set and read.
 */
package com.zenralix.parallel.ads.formats;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AdFormat {
    /**
     * A synchronized set, so adding and copying from different threads don't clash; adding the
     * same listener twice keeps one entry.
     */
    protected Set<AdListener> listeners;
    protected Bundle extras;
    /**
     * Stays 0 until setPriority is called.
     */
    private int priority;

    public interface AdListener {
        void onClicked(AdFormat adFormat);

        void onDismissed();

        void onShown(AdFormat adFormat);
    }

    public abstract String getStoreId();

    public abstract int getType();

    public abstract void show();

    public AdFormat() {
        this.listeners = Collections.synchronizedSet(new HashSet());
        this.extras = new Bundle();
    }

    public final void addListener(AdListener listener) {
        this.listeners.add(listener);
    }

    public final Bundle getExtras() {
        return this.extras;
    }

    public int getPriority() {
        return this.priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Not final: AdMobAd and FacebookInterstitialAd override it to also let go of the wrapped SDK
     * ad.
     */
    public void clearListeners() {
        this.listeners.clear();
    }
}
