package com.zenralix.parallel.ads;

import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's loaded native ads that no screen has shown yet. A placement serves them before it
 * loads fresh ones; an ad leaves when it is shown, clicked, destroyed or expired.
 */
public final class AdLoadCache {
    private static final AdLoadCache instance = new AdLoadCache();
    private final List<NativeAd> ads = new CopyOnWriteArrayList<>();

    public static AdLoadCache getInstance() {
        return instance;
    }

    public <T extends NativeAd> void addAd(T ad) {
        if (ad != null && !ads.contains(ad)) {
            ads.add(ad);
        }
    }

    public void removeAd(NativeAd ad) {
        ads.remove(ad);
    }

    /**
     * The ads still valid; expired ones are dropped on the way.
     */
    public List<NativeAd> getAds() {
        List<NativeAd> valid = new ArrayList<>();
        for (NativeAd ad : ads) {
            if (ad.isExpired()) {
                ads.remove(ad);
            } else {
                valid.add(ad);
            }
        }
        return valid;
    }

    public void clear() {
        ads.clear();
    }
}
