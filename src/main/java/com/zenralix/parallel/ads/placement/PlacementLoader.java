/*
 * Loads native ads for a page by going through its placement policy's AdInfo entries, each of
 * which lists ad networks to try. loadAds checks the network and the policy, then asks
 * loadByAdInfo for the ads still missing from each entry. It tags the results with page and policy
 * ids, preloads images for producer and offer formats, and posts the outcome to the request's
 * listener on the handler. loadByAdInfo waits on the calling thread: it takes cached ads first,
 * otherwise starts one AdFuture per network, waits on them under deadlines and reports each
 * outcome to Analytics.
 */
package com.zenralix.parallel.ads.placement;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenralix.parallel.ads.AdReceiver;
import com.zenralix.parallel.AdmobLoaderFactory;
import com.zenralix.parallel.AdProducerFuture;
import com.zenralix.parallel.AdFuture;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.FacebookLoaderFactory;
import com.zenralix.parallel.PsAdLoader;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.FbNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.formats.ProducerNativeAd;
import com.zenralix.parallel.ads.formats.PsOfferAdFormat;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlacementLoader extends AbstractPlacement {

    public PlacementLoader(Context context, int pageId) {
        super(context, pageId);
    }

    /**
     * A page loads unless its placement policy is known and turned off; with no policy yet, the
     * load fetches it.
     */
    public boolean shouldLoad() {
        PlacementManager.PlacementPolicy placementPolicy = getPlacementPolicy();
        return placementPolicy == null || placementPolicy.isEnable();
    }

    @Override
    protected final void loadAds(LoadRequest loadRequest) {
        if (loadRequest == null) {
            throw new IllegalArgumentException("load parameter can not be null");
        }
        // Without a network an error is delivered and the policy is not refreshed.
        if (!DisplayUtils.isNetworkAvailable(this.context)) {
            deliverError(loadRequest, new AdError2("network err", (byte) 0));
            return;
        }
        refreshPolicy();
        PlacementManager.PlacementPolicy placementPolicy = getPlacementPolicy();

        // A policy with no ads list is treated the same as no policy.
        if (placementPolicy == null || placementPolicy.getAds() == null) {
            deliverError(loadRequest, new AdError2("placement policy null", (byte) 0));
            return;
        }
        if (!placementPolicy.isEnable()) {
            deliverError(loadRequest, new AdError2("placement policy disable", (byte) 0));
        } else {
            List<NativeAd> realAds = new ArrayList<>();
            // Starts as a generic error, so a run that finds no ads but records no AdError2 still
            // delivers an error.
            AdError2 lastAdError = new AdError2("unknown");
            // allowedLoadNum counts the ads still wanted. For example, with an expected count of
            // 3, if the first entry gives 2 the next is asked for 1, and no further entry is tried
            // once the count reaches 0.
            int allowedLoadNum = loadRequest.getExpectedCount();
            // AdInfo entries are tried until the expected count is reached. A thrown AdError2
            // only replaces the recorded error, so the next entry still runs.
            for (PlacementManager.AdInfo info : placementPolicy.getAds()) {
                try {
                    List<NativeAd> dest = loadByAdInfo(info, loadRequest, allowedLoadNum);
                    if (dest.size() > 0) {
                        realAds.addAll(dest);
                        allowedLoadNum -= dest.size();
                        if (allowedLoadNum <= 0) {
                            break;
                        }
                    }
                } catch (AdError2 e) {
                    lastAdError = e;
                }
            }
            if (realAds.size() > 0) {
                try {
                    List<NativeAd.ImageInfo> imageInfos = new ArrayList<>();
                    for (NativeAd realAd : realAds) {
                        // Every returned ad gets this page id as its priority, plus pageId and
                        // policyId extras.
                        realAd.setPriority(getPageId());
                        realAd.getExtras().putInt("policyId", getPolicyId());
                        realAd.getExtras().putInt("pageId", getPageId());
                        // Only producer and offer ads have their icon and banner URLs preloaded.
                        // Other formats are left as they come.
                        if (realAd instanceof ProducerNativeAd || realAd instanceof PsOfferAdFormat) {
                            if (!TextUtils.isEmpty(realAd.getIcon().getUrl())) {
                                imageInfos.add(realAd.getIcon());
                            }
                            if (!TextUtils.isEmpty(realAd.getBanner().getUrl())) {
                                imageInfos.add(realAd.getBanner());
                            }
                        }
                    }
                    if (imageInfos.size() > 0) {
                        preloadImages(imageInfos);
                    }
                } catch (Exception e2) {
                    // image preloading is best effort
                }
                // loadRequest cannot be null here. The listener check avoids posting a delivery
                // that nobody would receive.
                if (!(loadRequest == null || loadRequest.getAdListener() == null)) {
                    // Results go through the handler, so the listener runs on the handler's
                    // thread, not the loading one.
                    this.handler.post(new ResultDelivery(loadRequest, realAds));
                }
            } else {
                // When no entry gave ads, the last recorded error is delivered, or the initial
                // unknown one if none was recorded.
                deliverError(loadRequest, lastAdError);
            }
        }
    }

    /**
     * Errors are dropped when there is no listener to receive them.
     */
    private void deliverError(LoadRequest loadRequest, AdError2 error) {
        if (loadRequest != null && loadRequest.getAdListener() != null) {
            this.handler.post(new ErrorDelivery(loadRequest, error));
        }
    }

    /**
     * Works in two phases. In set-up, each listed network either supplies cached ads or gets a
     * started AdFuture. In collection, the sources are awaited in order and the first non-empty
     * batch is returned. If nothing is found, it throws the last recorded AdError2, or returns an
     * empty list when no error was seen.
     */
    private List<NativeAd> loadByAdInfo(PlacementManager.AdInfo info, LoadRequest loadRequest, int allowedLoadNum) throws AdError2 {
        if (info == null) {
            throw new AdError2("AdInfo can not be null", (byte) 0);
        }
        List<NativeAd> realAds = new ArrayList<>(allowedLoadNum);
        List<PendingLoad> pendingLoads = new ArrayList<>();
        // Holds only the most recent error, since each failure overwrites the one before it.
        ValueHolder<AdError2> validAdError = new ValueHolder<>();
        long startTimeMillis = SystemClock.elapsedRealtime();

        // Every network gets a PendingLoad, even one that failed to start. This keeps index i in
        // line with getServerWaitTime(i).
        for (int adNetwork : info.getAdSources()) {
            PendingLoad pendingLoad = new PendingLoad();
            pendingLoad.count = adNetwork;
            try {
                // If cached ads exist, no loader is started for this network.
                List<NativeAd> cacheRealAds = getCachedAds(adNetwork, allowedLoadNum);
                if (cacheRealAds.size() > 0) {
                    pendingLoad.ads.addAll(cacheRealAds);
                } else {
                    AdReceiver<? extends NativeAd> receiver = loadRequest.getFuture(adNetwork);
                    Bundle bundle = new Bundle();
                    // The bundle carries the wanted count and the page id to each loader. Each
                    // case adds its network-specific keys.
                    bundle.putInt("key_expected_count", allowedLoadNum);
                    bundle.putInt("key_page_id", this.pageId);
                    AdFuture adFuture;
                    // Only network ids 2, 3, 4 and 7 are handled. Any other id throws, which is
                    // caught below and recorded, leaving this slot with neither ads nor loader.
                    switch (adNetwork) {
                        case 2:
                            adFuture = new AdProducerFuture(this.context, bundle.getInt("key_page_id", 0), (AdReceiver) receiver, bundle.getInt("key_expected_count", 1));
                            break;
                        case 3:
                            bundle.putString("key_facebook_placement_id", info.getFbPlacementId());
                            bundle.putLong("key_facebook_ttl", getFbCacheTtl());
                            bundle.putLong("key_k2", getK22());
                            adFuture = FacebookLoaderFactory.createFacebookLoader(this.context, bundle, (AdReceiver<FbNativeAd>) receiver);
                            break;
                        case 4:
                            bundle.putString("key_admob_unit", info.getAdMobUnitId());
                            new AdmobLoaderFactory();
                            adFuture = AdmobLoaderFactory.createAdmobLoader(this.context, bundle, (AdReceiver<EmptyNativeAd>) receiver);
                            break;
                        case 7:
                            bundle.putLong("key_ps_sever_ttl", getPsServerCacheTtl());
                            adFuture = new PsAdLoader().loadAd(this.context, bundle, (AdReceiver<PsOfferAdFormat>) receiver);
                            break;
                        default:
                            throw new AdError2("unknown ad network", (byte) 0);
                    }
                    pendingLoad.loader = adFuture;
                }
            } catch (AdError2 error) {
                validAdError.setValue(error);
            }
            pendingLoads.add(pendingLoad);
        }

        if (pendingLoads.size() > 0) {
            // The clock restarts here, so the per-source deadlines and the overall wait count from
            // the end of set-up, not from the call.
            startTimeMillis = SystemClock.elapsedRealtime();
            List<AdFuture> futures = new ArrayList<>();
            boolean complete = false;
            int i = 0;
            while (i < pendingLoads.size() && !complete) {
                PendingLoad pendingLoad2 = pendingLoads.get(i);
                // A slot with cached ads ends the search at once, even if an earlier loader is
                // still running.
                if (pendingLoad2.ads.size() > 0) {
                    realAds.addAll(pendingLoad2.ads);
                    complete = true;
                } else if (pendingLoad2.loader != null) {
                    AdFuture loader = pendingLoad2.loader;

                    try {
                        // Source i's deadline is getServerWaitTime(i) after the restart, minus the
                        // time already spent. For example, a 3000 ms wait with 1000 ms gone leaves
                        // 2000 ms. A deadline that has already passed still gets 6000 ms.
                        long validTime = (startTimeMillis + info.getServerWaitTime(i)) - SystemClock.elapsedRealtime();
                        if (validTime <= 0) {
                            validTime = 6000;
                        }
                        loader.awaitWithTimeout(validTime, TimeUnit.MILLISECONDS);
                        // Only futures that finished or timed out are kept for checking. A future
                        // that threw ExecutionException or AdError2 is dropped.
                        futures.add(loader);
                    } catch (InterruptedException e) {
                        // Interruption restores the thread's flag and ends both loops, so the
                        // polling loop is skipped.
                        Thread.currentThread().interrupt();
                        validAdError.setValue(new AdError2(e.getMessage()));
                        complete = true;
                    } catch (ExecutionException e) {
                        validAdError.setValue(new AdError2(e.getMessage()));
                    } catch (TimeoutException e2) {
                        futures.add(loader);
                        validAdError.setValue(new AdError2(e2.getMessage()));
                    } catch (AdError2 error2) {
                        validAdError.setValue(error2);
                    }

                    // After each wait, every kept future that is done gets checked. A slower
                    // earlier source can therefore still win before later sources are awaited.
                    for (AdFuture future : futures) {
                        if (future.isDone()) {
                            try {
                                List list = future.awaitAll();
                                if (list.size() > 0) {
                                    realAds.addAll(list);
                                    complete = true;
                                    break;
                                }
                            } catch (InterruptedException | ExecutionException e3) {
                                validAdError.setValue(new AdError2(e3.getMessage()));
                            } catch (AdError2 e4) {
                                validAdError.setValue(e4);
                            }
                        }
                    }
                }
                i++;
            }

            // Polls the kept futures every 300 ms until one returns ads or the overall limit
            // passes. If no future was kept, it just sleeps until the limit.
            while (!complete) {
                SystemClock.sleep(300);
                Iterator<AdFuture> it = futures.iterator();
                while (true) {
                    if (it.hasNext()) {
                        AdFuture future2 = it.next();
                        if (future2.isDone()) {
                            try {
                                List list2 = future2.awaitAll();
                                if (list2.size() > 0) {
                                    realAds.addAll(list2);
                                    complete = true;
                                    break;
                                }
                            } catch (InterruptedException | ExecutionException e5) {
                                validAdError.setValue(new AdError2(e5.getMessage()));
                            } catch (AdError2 e6) {
                                validAdError.setValue(e6);
                            }
                        }
                    } else {
                        break;
                    }
                }
                long wholeWait = SystemClock.elapsedRealtime() - startTimeMillis;
                long wait = 10000;
                // The overall limit is 10000 ms. Page 22 instead uses the last value of the
                // AdInfo's wait list when that list is non-empty.
                if (this.pageId == 22 && info.getAdWaitTime() != null && info.getAdWaitTime().size() > 0) {
                    wait = info.getAdWaitTime().get(info.getAdWaitTime().size() - 1).longValue();
                }
                if (wholeWait >= wait) {
                    break;
                }
            }
        }

        // Success covers any ads, and also an empty result when no error was recorded. In that
        // case the caller gets an empty list without an exception.
        if (realAds.size() > 0 || validAdError.getValue() == null) {
            long loadTime = SystemClock.elapsedRealtime() - startTimeMillis;
            Map<String, String> map = new HashMap<>();
            map.put("loadTime", String.valueOf(loadTime));
            map.put("pageId", String.valueOf(getPageId()));
            map.put("policyId", String.valueOf(getPolicyId()));
            for (NativeAd nativeAd : realAds) {
                // The keys are overwritten on each pass, so with several ads only the last one's
                // type, source and title are reported.
                map.put("adType", String.valueOf(nativeAd.getType().getOrdinal()));
                map.put("adSource", String.valueOf(nativeAd.getTypeId()));
                map.put("adTitle", String.valueOf(nativeAd.getTitle()));
            }
            Analytics.reportAdLoad(true, map);
            return realAds;
        }
        Map<String, String> map2 = new HashMap<>();
        // The exception key is added only when the recorded error is non-null and has a message.
        if ((validAdError.getValue() instanceof AdError2) && validAdError.getValue().getMessage() != null) {
            map2.put("exception", validAdError.getValue().getMessage());
        }
        map2.put("loadTime", String.valueOf(SystemClock.elapsedRealtime() - startTimeMillis));
        map2.put("pageId", String.valueOf(getPageId()));
        map2.put("policyId", String.valueOf(getPolicyId()));
        Analytics.reportAdLoad(false, map2);
        // The recorded error is non-null here, because every null case took the success branch.
        throw validAdError.getValue();
    }
}
