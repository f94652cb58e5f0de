/*
 * Builds the data for the incognito install screen on a loader thread: a page of recommended apps
 * plus up to two native ads. A result kept in MemoryCache is reused when it already has page data;
 * otherwise a blocking Volley request fetches JSON and the page whose id is 3 is kept. Both ad
 * placements then start together, with a wait of up to five seconds on each. The first ad of each
 * is keyed by its position extra, ads that repeat a package are dropped, and three timings are
 * logged. Cache, request and parse errors end up in result.error, while ad errors are only
 * printed.
 */
package com.zenralix.parallel.ui.incognitoinstall;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.CachedJsonRequest;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.ads.AdLoadFuture;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.ui.loader.AppLoaderTask;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.MemoryCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class IncognitoInstallLoader extends AbstractResultLoader {

  /**
   * Created on start and released on reset; the fetch below does not use it.
   */
  private AppLoaderTask offerLoader = null;
  /**
   * These builders are replaced on every load, and each carries the AdLoadFuture that collects its
   * placement's ads.
   */
  private LoadRequest.Builder firstListener;
  private LoadRequest.Builder secondListener;
  /**
   * The placement loaders are created on the first load and reused by later loads of this loader.
   */
  private PlacementLoader placementOne;
  private PlacementLoader placementTwo;

  public IncognitoInstallLoader(Context paramContext) {
    super(paramContext);
  }

  // Releases the offer loader task, if any.
  @Override
  protected final void onReset() {
    super.onReset();
    if (offerLoader != null) {
      offerLoader.release();
      offerLoader = null;
    }
  }

  // Creates the offer loader task on first start.
  @Override
  protected final void onStartLoading() {
    super.onStartLoading();
    if (offerLoader == null) {
      offerLoader = new AppLoaderTask(this);
    }
  }

  @Override
  public final Object loadInBackground() {
    return fetchInstallData();
  }

  private IncognitoInstallContract.IncognitoInstallResult fetchInstallData() {
    IncognitoInstallContract.IncognitoInstallResult result = new IncognitoInstallContract
        .IncognitoInstallResult();
    // Without a network the result comes back with no page data and no ads, and its error is left
    // untouched.
    if (!DisplayUtils.isNetworkAvailable(getContext())) {
      return result;
    }
    long offerLoadStart = System.currentTimeMillis();
    try {
      // A cached result is reused as it is; the network request below runs only when its pageData
      // is missing.
      Object firstTabResult = MemoryCache.getInstance().get(
          "com.zenralix.parallel.intl.EXTRA_INCOGNITO_ADS");
      if (firstTabResult != null
          && (firstTabResult instanceof IncognitoInstallContract.IncognitoInstallResult)) {
        result = (IncognitoInstallContract.IncognitoInstallResult) firstTabResult;
      }
      if (result.pageData == null) {
        // The request completes into this RequestFuture, so get() blocks this background thread
        // until Volley answers or fails. A failure throws and lands in result.error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = ConfigStore.getValue(getContext() , "affRecommendApps");
        String ua = AdManager.AdPolicy.getUserAgent(getContext());
        CachedJsonRequest jsonRequest = new CachedJsonRequest(url, ua, future, future);
        future.setRequest(jsonRequest);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy());
        jsonRequest.setShouldCache(true);
        jsonRequest.setTag(this);
        AppConfigLoader.getInstance().add(jsonRequest);
        JSONObject jsonObject = future.get();
        IncognitoInstallContract.ReferrerApps referrerApps = JSON.parseObject(
            jsonObject.toJSONString(), IncognitoInstallContract.ReferrerApps.class);
        // Only the first page with id 3 is kept. If none matches, pageData stays null. A null
        // pages list throws, and the exception ends up in result.error.
        for (IncognitoInstallContract.PageItem pageItem : referrerApps.pages) {
          if (pageItem.pageId == 3) {
            result.pageData = pageItem;
            break;
          }
        }
        // A missing info block becomes an empty Info, so result.info is set whenever the request
        // path succeeds.
        result.info = referrerApps.info;
        if (result.info == null) {
          result.info = new IncognitoInstallContract.Info();
        }
        result.offerTimeout = (int) referrerApps.offerTimeout;
        jsonObject.toJSONString();
      }
      long loadEnd = System.currentTimeMillis();
      // This inner try keeps ad failures away from result.error, so the page data already gathered
      // is still returned.
      try {

        // This time covers the cache lookup plus any network request and parse.
        Long offerLoadTime = Long.valueOf(loadEnd - offerLoadStart);
        // nativeAds is replaced on every load, including on a result taken from the cache.
        result.nativeAds = new HashMap<>();
        AdLoadFuture offerLoadFuture = new AdLoadFuture();
        AdLoadFuture adLoadFuture = new AdLoadFuture();
        if (placementOne == null) {
          placementOne = new PlacementLoader(getContext().getApplicationContext(), 17);
        }
        if (placementTwo == null) {
          placementTwo = new PlacementLoader(getContext().getApplicationContext(), 18);
        }
        long placementStart = System.currentTimeMillis();
        List<NativeAd> listOfOfferAds = null;
        List<NativeAd> listOfAds = null;
        firstListener = new LoadRequest.Builder();
        firstListener.setAdListener(offerLoadFuture);
        secondListener = new LoadRequest.Builder();
        secondListener.setAdListener(adLoadFuture);
        // Both placements start before either wait, so the waits overlap. The whole ad step takes
        // at most about ten seconds, and the second wait is often short because its load ran
        // during the first.
        placementTwo.load(secondListener.build());
        placementOne.load(firstListener.build());
        try {
          // A timeout or failure is printed and leaves the list null, which skips that ad below.
          listOfOfferAds = offerLoadFuture.awaitResult(5000L, TimeUnit.MILLISECONDS);
        } catch (Exception localException) {
          localException.printStackTrace();
        }
        long adLoadStart = System.currentTimeMillis();
        try {
          listOfAds = adLoadFuture.awaitResult(5000L, TimeUnit.MILLISECONDS);
        } catch (Exception localException) {
          localException.printStackTrace();
        }
        // The logged times are the page fetch, the first wait and the second wait.
        Analytics
            .logLoadTimes(offerLoadTime.longValue(), adLoadStart - placementStart,
                System.currentTimeMillis() - adLoadStart);
        if (listOfOfferAds != null && listOfOfferAds.size() > 0) {
          NativeAd nativeAd = listOfOfferAds.get(0);
          // Only the first ad of each list is used, keyed by its position extra, which defaults to
          // 0 here and 1 for the second. If both report the same position, the second put replaces
          // the first. An impression is reported for each ad before duplicates are removed.
          result.nativeAds.put(Integer.valueOf(nativeAd.getExtras().getInt("position", 0)), nativeAd);
          AdManager.AdPolicy.reportImpression(nativeAd);
        }
        if (listOfAds != null && listOfAds.size() > 0) {
          NativeAd nativeAd = listOfAds.get(0);
          result.nativeAds.put(Integer.valueOf(nativeAd.getExtras().getInt("position", 1)), nativeAd);
          AdManager.AdPolicy.reportImpression(nativeAd);
        }
        removeDuplicateAds(result.nativeAds);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Reaching here means the page step succeeded, so any error carried by a cached result is
      // cleared.
      result.error = null;
    } catch (Exception e) {
      result.error = e;
    }
    return result;
  }

  /**
   * Keeps the first entry met for each non-empty package name, in the map's iteration order, and
   * removes later ones through the iterator. Entries without a package are always kept. For
   * example, {0: pkg a, 1: pkg a} keeps one entry. Maps with fewer than two entries are left
   * alone.
   */
  private static void removeDuplicateAds(Map<Integer, NativeAd> ads) {
    if (ads != null && ads.size() > 1) {
      Iterator<Map.Entry<Integer, NativeAd>> iterator = ads.entrySet().iterator();
      Set<String> uniqueSet = new HashSet<>();
      while (iterator.hasNext()) {
        NativeAd nativeAd = iterator.next().getValue();
        String pkg = nativeAd.getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
          boolean isDuplicate = uniqueSet.contains(pkg);
          if (isDuplicate) {
            iterator.remove();
          } else {
            uniqueSet.add(pkg);
          }
        }
      }
    }
  }
}
