/*
 * Interstitial placement for page 43: a load checks network and policy, starts one loader per
 * configured ad source, waits on them in policy order and delivers the first non-empty ad list to
 * the request's callback on the main thread. A failed check or an empty result ends in
 * notifyFailure. Once loaders are started, the round ends by reporting its outcome and timing to
 * analytics. Loaders of a round stay in the loaders field until one yields ads or the round ends
 * empty, when all are cancelled and dropped; AbstractPlacement.load runs loadAds under a class
 * lock, so rounds do not overlap.
 */
package com.zenralix.parallel.ads.placement;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.zenralix.parallel.AdFuture2;
import com.zenralix.parallel.AdLoader;
import com.zenralix.parallel.AdMobLoader;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DelayedPsAdLoader;
import com.zenralix.parallel.FacebookLoader;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.AdFormat;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.SPConstant;
import com.zenralix.parallel.utility.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class InterstitialPlacement extends AbstractPlacement {

    /**
     * Loaders of the current round, so finishLoaders can cancel the ones still running once a
     * result arrives or the round fails.
     */
    private List<AdLoader> loaders = new ArrayList<>();

    public InterstitialPlacement(Context context) {
        // page id of the interstitial placement
        super(context, 43);
    }

    @Override
    public final boolean isCacheAvailable() {
        // Showing needs the placement enabled, more than the policy interval since the stored
        // interstitial time, and more than the global ads interval since the last offer show; any
        // unmet step returns false. Example: interval 10 min and a stored time 12 min ago passes
        // the second check.
        boolean show = isEnabled();
        if (show) {
            long now = System.currentTimeMillis();
            boolean cross = false;
            if (getV200Policy() != null) {
                long last = ConfigPreferences.getInstance()
                        .getLongWithDefault("interstitial_interstitial");
                cross = Math.abs(System.currentTimeMillis() - last)
                        > TimeUnit.MINUTES.toMillis(getV200Policy().getInterval());
            }
            if (cross) {
                long lastShow = ConfigPreferences.getInstance()
                        .getLongWithDefault(SPConstant.LAST_OFFER_SHOW_TIME);
                // abs treats a stored time in the future like an elapsed one of the same size.
                show = Math.abs(now - lastShow) > getAdsIntervalMillis();
            } else {
                show = cross;
            }
        }
        return show;
    }

    @Override
    public final boolean isEnabled() {
        // Overrides the base check: only the V200 policy entry for page 43 decides.
        if (getV200Policy() != null) {
            return getV200Policy().isEnable();
        } else {
            return false;
        }
    }

    @Override
    protected final void loadAds(LoadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("load parameter can not be null");
        }
        // check network
        if (!DisplayUtils.isNetworkAvailable(context)) {
            AdError2 error = new AdError2("network err", (byte) 0);
            notifyFailure(request);
            return;
        }
        // check policy
        refreshPolicy();
        // Read after refreshPolicy so a null or expired policy is replaced first.
        PlacementManager.V200Policy policy = getV200Policy();
        if (policy == null || policy.getAds() == null) {
            AdError2 error = new AdError2("placement policy null", (byte) 0);
            notifyFailure(request);
            return;
        }
        if (!policy.isEnable()) {
            AdError2 error = new AdError2("placement policy disable", (byte) 0);
            notifyFailure(request);
            return;
        }

        List<AdFormat> ads = new ArrayList<>();
        AdError2 exception = new AdError2("unknown");
        // An AdError2 from loading leaves ads empty and falls through to notifyFailure below.
        try {
            List<AdFormat> provides = new ArrayList<>();
            int expect = request.getExpectedCount();
            List<AdFormat> loadByInterstitield = loadInterstitialAds(policy.getAds(),
                    request, expect);
            if (loadByInterstitield.size() > 0) {
                provides.addAll(loadByInterstitield);
            }
            ads.addAll(provides);
        } catch (AdError2 e) {
        }
        if (ads.size() > 0) {
            if (request == null || request.getCallback() == null) {
                return;
            }
            // The callback receives the whole list on the main thread.
            handler.post(new SuccessCallbackTask(request, ads));
        } else {
            notifyFailure(request);
        }
    }

    private List<AdFormat> loadInterstitialAds(List<PlacementManager.InterstitialAd> ads,
                                               LoadRequest request, int expectedCount) throws AdError2 {
        // check ads policy
        if (ads == null || ads.size() <= 0) {
            AdError2 error = new AdError2("InterstitialAd null", (byte) 0);
            throw error;
        }
        // Sized for the expected count, but more may be added if a loader returns several ads.
        List<AdFormat> provides = new ArrayList<>(expectedCount);

        List<PendingAd> pendingAds = new ArrayList<>();
        ValueHolder<AdError2> adError2ValueHolder = new ValueHolder<>();

        long loadStart = SystemClock.elapsedRealtime();
        // start loading new ads
        for (PlacementManager.InterstitialAd interstitialAd : ads) {
            PendingAd pendingAd = new PendingAd();
            pendingAd.adSource = interstitialAd.getAdSource();
            try {
                request.getFuture(interstitialAd.getAdSource());
                Bundle bundle = new Bundle();
                bundle.putInt("key_expected_count", expectedCount);
                bundle.putInt("key_page_id", pageId);
                bundle.putLong("key_get_delay", interstitialAd.getAdGetDelay());
                AdFuture2 future;
                // Source 3 builds a Facebook loader with placement id and cache TTL, 4 an AdMob
                // loader with its unit id, 7 a delayed loader with only the shared keys; any other
                // source throws and is recorded like a start failure.
                switch (interstitialAd.getAdSource()) {
                    case 3:
                        bundle.putString("key_facebook_placement_id",
                                interstitialAd.getFbPlacementId());
                        bundle.putLong("key_facebook_ttl", getFbCacheTtl());
                        FacebookLoader facebookLoader = new FacebookLoader();
                        loaders.add(facebookLoader);
                        future = facebookLoader.load(context, bundle);
                        break;
                    case 4:
                        bundle.putString("key_admob_unit", interstitialAd.getAdMobUnitId());
                        AdMobLoader adMobLoader = new AdMobLoader();
                        loaders.add(adMobLoader);
                        future = adMobLoader.load(context, bundle);
                        break;
                    case 7:
                        DelayedPsAdLoader psAdLoader = new DelayedPsAdLoader();
                        loaders.add(psAdLoader);
                        future = psAdLoader.load(context, bundle);
                        break;
                    default:
                        AdError2 error = new AdError2("unknown ad network", (byte) 0);
                        throw error;
                }
                pendingAd.future = future;
            } catch (AdError2 e) {
                adError2ValueHolder.setValue(e);
            }
            pendingAds.add(pendingAd);
        }
        if (pendingAds.size() > 0) {
            // wait all first round completed
            loadStart = SystemClock.elapsedRealtime();
            List<AdFuture2> futures = new ArrayList<>();
            boolean isComplete = false;
            // Entries are waited on in policy order; after each wait all futures already waited on
            // are polled, so an earlier source that finishes late is still collected.
            for (int i = 0; i < pendingAds.size(); i++) {
                if (isComplete) {
                    break;
                }
                PendingAd pendingAd = pendingAds.get(i);
                PlacementManager.InterstitialAd interstitialAd = ads.get(i);
                if (interstitialAd == null) {
                    continue;
                }
                if (pendingAd.ads.size() > 0) {
                    // got results from cache
                    isComplete = true;
                    provides.addAll(pendingAd.ads);
                    break;
                }

                if (pendingAd.future != null) {
                    // load from sdk
                    AdFuture2 future = pendingAd.future;
                    try {
                        // Budget is the entry's wait delay plus its get delay minus time already
                        // spent: wait 3000, get 500 and 1000 ms gone give 2500 ms; a non-positive
                        // result becomes 6000 ms.
                        long timeout = loadStart + interstitialAd.getAdWaitDelay()
                                - SystemClock.elapsedRealtime()
                                + interstitialAd.getAdGetDelay();
                        if (timeout <= 0) {
                            timeout = 6000;
                        }
                        // Polled later even when this wait ends with an exception.
                        futures.add(future);
                        future.awaitAds(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the first round; the polling loop
                        // below is then skipped.
                        Thread.currentThread().interrupt();
                        adError2ValueHolder.setValue(new AdError2(e.getMessage()));
                        isComplete = true;
                    } catch (ExecutionException e) {
                        // A timeout or execution failure is recorded and the next entry is tried;
                        // the future stays in the list for polling.
                        adError2ValueHolder.setValue(new AdError2(e.getMessage()));
                    } catch (TimeoutException e) {
                        adError2ValueHolder.setValue(new AdError2(e.getMessage()));
                    } catch (AdError2 adError2) {
                        adError2ValueHolder.setValue(adError2);
                    }

                    // The first done future with a non-empty list wins: its ads are taken, every
                    // loader is cancelled and the round ends.
                    for (AdFuture2<? extends AdFormat> setFuture : futures) {
                        if (!setFuture.isDone()) {
                            continue;
                        }
                        try {
                            List<? extends AdFormat> ads1 = setFuture.awaitAds();
                            if (ads1.size() > 0) {
                                provides.addAll(ads1);
                                finishLoaders();
                                isComplete = true;
                                break;
                            }
                        } catch (InterruptedException|ExecutionException e) {
                            adError2ValueHolder.setValue(new AdError2(e.getMessage()));
                        } catch (AdError2 adError2) {
                            adError2ValueHolder.setValue(adError2);
                        }
                    }
                }
            }
            // Runs when no entry produced ads in the first round: polls the done futures every 300
            // ms until one yields ads or 10 s have passed since waiting began.
            while (!isComplete) {
                SystemClock.sleep(300);
                for (AdFuture2<? extends AdFormat> setFuture : futures) {
                    if (!setFuture.isDone()) {
                        continue;
                    }
                    try {
                        List<? extends AdFormat> ads1 = setFuture.awaitAds();
                        if (ads1.size() > 0) {
                            provides.addAll(ads1);
                            finishLoaders();
                            isComplete = true;
                            break;
                        }
                    } catch (InterruptedException|ExecutionException e) {
                        adError2ValueHolder.setValue(new AdError2(e.getMessage()));
                    } catch (AdError2 adError2) {
                        adError2ValueHolder.setValue(adError2);
                    }
                }
                if (SystemClock.elapsedRealtime() - loadStart >= 10000) {
                    break;
                }
            }
        }

        // An empty round cancels any loaders still running.
        if (provides.size() <= 0) {
            finishLoaders();
        }
        // With no ads and a recorded error, failure is reported and the last recorded error is
        // thrown; with no ads and no error, execution continues to the success report with an
        // empty list.
        if (provides.size() <= 0 && adError2ValueHolder.getValue() != null) {
            long loadDone = SystemClock.elapsedRealtime();
            Map<String, String> param = new HashMap<>();
            if (adError2ValueHolder.getValue() instanceof AdError2
                    && adError2ValueHolder.getValue().getMessage() != null) {
                param.put("exception", adError2ValueHolder.getValue().getMessage());
            }
            param.put("loadTime", String.valueOf(loadDone - loadStart));
            param.put("pageId", String.valueOf(getPageId()));
            param.put("policyId", String.valueOf(getPolicyId()));
            // report
            Analytics.reportLoadResult(false, param);
            Analytics.trackLoadResult(false, param);
            throw adError2ValueHolder.getValue();
        }
        long loadDone = SystemClock.elapsedRealtime();
        Map<String, String> param = new HashMap<>();
        param.put("loadTime", String.valueOf(loadDone - loadStart));
        param.put("pageId", String.valueOf(getPageId()));
        param.put("policyId", String.valueOf(getPolicyId()));
        // Each ad overwrites the same key, so only the last ad's type is reported.
        for (AdFormat nativeAd : provides) {
            param.put("adSource", String.valueOf(nativeAd.getType()));
        }
        // report
        Analytics.reportLoadResult(true, param);
        Analytics.trackLoadResult(true, param);
        return provides;
    }

    /**
     * Cancels each loader of the round and empties the list so the next load starts with none.
     */
    private void finishLoaders() {
        if (loaders != null && loaders.size() > 0) {
            for (AdLoader loader : loaders) {
                loader.cancel();
            }
            loaders.clear();
        }
    }

    /**
     * Posting keeps the callback on the main thread; without a request or callback there is
     * nothing to notify.
     */
    private void notifyFailure(LoadRequest request) {
        if (request == null || request.getCallback() == null) {
            return;
        }
        handler.post(new ErrorCallbackTask(request));
    }

    /**
     * Per-source state of one round: the ad source and the future from its loader, null when the
     * loader failed to start.
     */
    public static final class PendingAd {
        int adSource;
        AdFuture2<? extends AdFormat> future;
        List<AdFormat> ads = new ArrayList<>();

        protected PendingAd() {
        }
    }
}
