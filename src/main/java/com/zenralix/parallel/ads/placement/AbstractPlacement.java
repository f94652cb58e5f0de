/*
 * Base for ad placements keyed by a page id: it reads the manager's shared policy, answers display
 * settings from this page's placement policy with fixed defaults when none exists, and runs
 * subclass loads on the manager's executor. load hands a LoadRequest to the subclass's loadAds
 * under a lock on the concrete class, and subclasses report back through the main-thread handler.
 * preloadImages lets a loading thread block until image downloads posted to the main thread finish
 * or time out. A frequency policy built at construction records shows and decides whether another
 * may be shown.
 */
package com.zenralix.parallel.ads.placement;

import android.content.Context;
import android.os.Handler;

import com.zenralix.parallel.AdFuture;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdFrequencyPolicy;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractPlacement {

    protected int pageId;
    protected Context context;
    protected Handler handler;
    private PlacementManager.AdPolicy adPolicy;
    private AdFrequencyPolicy adCache;

    public static final class PendingLoad {
        int count;
        AdFuture<? extends NativeAd> loader;
        List<NativeAd> ads = new ArrayList<>();

        protected PendingLoad() {
        }
    }

    public AbstractPlacement(Context context, int pageId) {
        this.context = context;
        this.pageId = pageId;
        // The policy is read here. refreshPolicy replaces it when it is null or expired.
        this.adPolicy = PlacementManager.getInstance(context).getPolicy2();
        // Callbacks posted to this handler run on the app's main thread, whatever thread load runs
        // on.
        this.handler = new Handler(context.getMainLooper());
        // adCache is built once from the policy read at construction; refreshPolicy swaps adPolicy
        // but leaves this object as it is.
        this.adCache = new AdFrequencyPolicy(adPolicy, pageId);
    }

    protected final Handler getHandler() {
        return handler;
    }

    public void markShown() {
        if (adCache != null) {
            adCache.recordShow();
        }
    }

    /**
     * The policy getters below fall back to a fixed value when the manager has no policy or none
     * for this page id; here the fallback is false.
     */
    public boolean isEnabled() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().isEnable();
        } else {
            return false;
        }
    }

    /**
     * Policy hours become milliseconds, e.g. 2 gives 7,200,000; no policy gives 0.
     */
    public final long getIconIntervalMillis() {
        if (getPlacementPolicy() != null) {
            return TimeUnit.HOURS.toMillis(getPlacementPolicy().getIconInterval());
        } else {
            return 0;
        }
    }

    public final long getNewUserNoAdDelayMillis() {
        if (getPlacementPolicy() != null) {
            return TimeUnit.HOURS.toMillis(getPlacementPolicy().getNewUserNoAdDelay());
        } else {
            return 0;
        }
    }

    public final float getPercentage() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().getShowAdChance();
        } else {
            return 0;
        }
    }

    /**
     * Read from the whole policy rather than this page's entry; null when no policy was loaded.
     */
    public final List<PlacementManager.InAppInfo> getInAppInfos() {
        if (adPolicy != null) {
            return adPolicy.getInAppInfos();
        } else {
            return null;
        }
    }

    public boolean isCacheAvailable() {
        if (adCache != null) {
            return adCache.canShow();
        } else {
            return false;
        }
    }

    /**
     * Seconds from the policy, default 30, floored at 20 s: 10 gives 20,000, 45 gives 45,000, no
     * policy gives 30,000.
     */
    public final long getRefreshInterval() {
        return Math.max(20000, TimeUnit.SECONDS.toMillis(getPlacementPolicy() != null
                ? getPlacementPolicy().getAdRefreshInterval() : 30));
    }

    public final int getOrder2() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().getOrder();
        } else {
            return 1;
        }
    }

    public final String getTitle() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().getInfo().title;
        } else {
            return "";
        }
    }

    public final String getIconUrl() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().getInfo().icon;
        } else {
            return "";
        }
    }

    public final String getBadgeUrl() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().getInfo().foreground;
        } else {
            return "";
        }
    }

    /**
     * Wait times come from the first ad entry only; null when there is no policy or the ad list is
     * null or empty.
     */
    public final List<Long> getLoadTimeouts() {
        if (getPlacementPolicy() != null && getPlacementPolicy().getAds() != null
                && getPlacementPolicy().getAds().size() > 0) {
            List<PlacementManager.AdInfo> ads = getPlacementPolicy().getAds();
            return ads.get(0).getAdWaitTime();
        } else {
            return null;
        }
    }

    public final PlacementManager.Position getShowPosition2() {
        if (getPlacementPolicy() != null) {
            return getPlacementPolicy().getShowPosition();
        } else {
            return null;
        }
    }

    protected final int getPolicyId() throws AdError2 {
        return adPolicy != null ? adPolicy.getPolicyId() : 0;
    }

    protected final int getPageId() throws AdError2 {
        return pageId;
    }

    protected final PlacementManager.PlacementPolicy getPlacementPolicy() {
        return adPolicy != null ? adPolicy.getPlacementPolicy(pageId) : null;
    }

    public final PlacementManager.V200Policy getV200Policy() {
        return adPolicy != null ? adPolicy.getPlacementV200Policy(pageId) : null;
    }

    /**
     * Minutes to milliseconds, e.g. 5 gives 300,000; 0 without a policy.
     */
    protected final long getAdsIntervalMillis() {
        return adPolicy == null ? 0 : TimeUnit.MINUTES.toMillis(adPolicy.getAdsInterval());
    }

    /**
     * 240 is returned when there is no policy or no TTL block; otherwise the Facebook TTL passes
     * through unscaled.
     */
    protected final long getFbCacheTtl() {
        return adPolicy == null || adPolicy.getCacheTTL() == null ? 240
                : adPolicy.getCacheTTL().getFbCacheTTL();
    }

    protected final long getPsServerCacheTtl() {
        return adPolicy == null || adPolicy.getCacheTTL() == null ? 0
                : adPolicy.getCacheTTL().getPsSeverCacheTTL();
    }

    public final int getK12() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getK1() : 100;
    }

    public final long getK22() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getK2() : 4000;
    }

    protected final PlacementManager.AdPolicy getAdPolicy() {
        return adPolicy;
    }

    /**
     * Only a null policy is fetched synchronously, on the calling thread. An expired one is replaced
     * by the manager's current policy while a refresh runs in the background.
     */
    protected final void refreshPolicy() {
        if (adPolicy == null) {
            adPolicy = PlacementManager.getInstance(context).fetchPolicy(false);
        } else if (adPolicy.isExpired()) {
            PlacementManager.getInstance(context).refreshPolicyAsync(false);
            // Read right after the refresh is started, so it may still be the expired policy; a
            // null result keeps the current one.
            PlacementManager.AdPolicy latest = PlacementManager.getInstance(context).getPolicy2();
            if (latest != null) {
                adPolicy = latest;
            }
        }
    }

    /**
     * Scans the shared load cache in order, keeping ads whose type and priority both match; expect
     * counts down per match and the scan stops at 0, so expect 2 returns at most two ads, and
     * expect 0 or less still examines one entry and can return one ad.
     */
    protected final List<NativeAd> getCachedAds(int type, int expect) {
        List<NativeAd> cachedAds = new ArrayList<>();
        for (NativeAd ad : AdLoadCache.getInstance().getAds()) {
            if (ad.getTypeId() == type && ad.getPriority() == pageId) {
                cachedAds.add(ad);
                expect--;
            }
            if (expect <= 0) {
                break;
            }
        }
        return cachedAds;
    }

    protected abstract void loadAds(LoadRequest loadRequest);

    public final void load(final LoadRequest request) {
        // Runs on the manager's executor so the caller does not block; the lock on the runtime
        // class serializes loads across all instances of the same subclass, and an exception is
        // printed and dropped without reaching the request's callback here.
        PlacementManager.getInstance(context).getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    synchronized (AbstractPlacement.this.getClass()) {
                        loadAds(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void preloadImages(List<NativeAd.ImageInfo> images) {
        // Returns before building a latch when there is nothing to fetch.
        if (images.size() == 0) {
            return;
        }
        // Each posted task counts the latch down once its download succeeds or fails; this thread
        // waits at most 5 s, then returns even if some are still pending. From a main-thread
        // caller the posted tasks could not run until the wait ran out.
        CountDownLatch latch = new CountDownLatch(images.size());
        for (NativeAd.ImageInfo info : images) {
            handler.post(new ImagePreloadTask(this, info, latch));
        }
        try {
            latch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
