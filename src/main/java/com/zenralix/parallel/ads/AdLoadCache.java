package com.zenralix.parallel.ads;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ClickRequest;
import com.zenralix.parallel.DeepLinkResolver;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.model.Offer;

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

    public static boolean hasClickUrls(Offer offer) {
        return offer != null && offer.clickUrls != null && !offer.clickUrls.isEmpty();
    }

    /**
     * Resolves the offer's pre-clickable links to its store page ahead of an install, so the
     * install finds the resolve cached under the offer's package.
     */
    public static void preloadClickUrls(Context context, Offer offer) {
        if (!hasClickUrls(offer)) {
            return;
        }
        List<String> clickUrls = new ArrayList<>();
        for (Offer.UrlItem item : offer.clickUrls) {
            if (item.preClickable && !TextUtils.isEmpty(item.clickUrl)) {
                clickUrls.add(item.clickUrl);
            }
        }
        if (!clickUrls.isEmpty()) {
            ClickRequest request = new ClickRequest();
            request.setPackageName(offer.pkgName);
            request.setClickUrls(clickUrls);
            request.setTimeoutMs(offer.offerResolveTimeout);
            DeepLinkResolver.getInstance(context).resolve(request);
        }
    }

    /**
     * Tells the offer's network it was seen: one GET of each impression link.
     */
    public static void sendImpressionUrls(Context context, Offer offer) {
        if (offer == null || offer.clickUrls == null) {
            return;
        }
        AppConfigLoader.init(context);
        for (Offer.UrlItem item : offer.clickUrls) {
            if (!TextUtils.isEmpty(item.impressionUrl)) {
                AppConfigLoader.getRequestQueue().add(new StringRequest(Request.Method.GET, item.impressionUrl, null, null));
            }
        }
    }
}
