/*
 * Builds the categorized list of installed apps shown on the clone screen, as a list of
 * category/app-list pairs. A background load first asks the server for offer categories, or reads
 * the last cached response, then matches their offers against installed packages. When no
 * categories are available, or loading was disabled, it falls back to a single list ordered by
 * usage stats and install time. Server categories are kept in a field, so later loads reuse them
 * instead of fetching again. After either path, the first app is pre-checked when no app is an
 * offer or carries a checked offer.
 */
package com.zenralix.parallel.ui.clone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.JsonRequestBase;
import com.zenralix.parallel.LocalAppInfo;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.client.AdInfoFactory;
import com.zenralix.parallel.common.AppUtils;
import com.zenralix.parallel.model.AppDataModel;
import com.zenralix.parallel.model.Offer;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.ui.loader.AppLoaderTask;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CloneAppsLoader extends AbstractResultLoader
{
    /**
     * Created in onStartLoading when absent and released in onReset; this loader passes itself to
     * it.
     */
    private AppLoaderTask offerLoader = null;

    /**
     * Resolved on the first fetch from the server config and then reused by every later fetch of
     * this instance.
     */
    private String requestUrl;

    /**
     * Allow-list read from resources once per instance; when AppHelper.isVariant99() is true, only
     * packages in it can appear in any list.
     */
    private String[] restrictedPkgs = DAApp.getInstance().getApplicationContext().getResources().getStringArray(R.array.clone_offer_allowed_packages);

    /**
     * Second allow-list applied the same way when AppHelper.isVariant60() is true; with both
     * variants on, a package must be in both lists.
     */
    private String[] restrictedPkgsAlt = DAApp.getInstance().getApplicationContext().getResources().getStringArray(R.array.clone_offer_allowed_packages_alt);

    /**
     * True for the secondary entry point; it changes the request's entry type, the page id on
     * offers, where the "other" category goes and whether lists are capped at nine.
     */
    private boolean secondaryEntry = false;

    /**
     * Once set, every later load skips the server and uses the installed-apps path, with no
     * nine-app cap.
     */
    private boolean loadDisabled = false;

    /**
     * Server categories from the network or the cached file; once non-null they are kept, so
     * fetching repeats only until one succeeds.
     */
    private List<CloneContract.Category> categories;

    @Override
    public final Object loadInBackground()
    {
        PlacementManager.AdPolicy policy = PlacementManager.getInstance(getContext()).getPolicy2();
        boolean getlocalads = false;
        if (policy != null)
        {
            getlocalads = policy.isGetLocalads();
        }

        // The primary entry always tries the server; the secondary entry only when the policy flag
        // is set, and with a null policy the flag stays false.
        if ((getlocalads || !secondaryEntry) && !loadDisabled)
        {
            if (this.categories == null)
            {
                this.categories = fetchRemoteCategories();
            }
            if (this.categories == null)
            {
                // fall back to the last cached server response
                byte[] cached = AdManager.AdPolicy.readFile(getContext(), "local_apps_classification_response_file.info");
                if (cached != null)
                {
                    // A start time of -1 marks cached data, so parseCategories reports no offer
                    // loads for it.
                    this.categories = parseCategories(new String(cached), -1);
                }
            }
        }

        List<Pair2<CloneContract.Category, List<AppDataModel>>> categories;
        // Empty or missing server data, or disabled loading, falls back to installed apps sorted
        // by usage and install time.
        if (this.categories == null
                || this.categories.size() == 0
                || loadDisabled)
        {
            categories = buildInstalledCategories();
        }
        else
        {
            categories = buildCategories(this.categories);
        }

        // buildInstalledCategories may return null; checkDefaultSelection and the presenter both
        // accept it.
        checkDefaultSelection(categories);

        return categories;
    }

    public CloneAppsLoader(final Context context, final boolean secondaryEntry)
    {
        super(context);
        this.secondaryEntry = secondaryEntry;
    }

    /**
     * Releases the offer task; onStartLoading() recreates it on demand, so at most one exists at a time.
     */
    @Override
    protected final void onReset()
    {
        super.onReset();
        if (this.offerLoader != null)
        {
            this.offerLoader.release();
            this.offerLoader = null;
        }
    }

    @Override
    protected final void onStartLoading()
    {
        super.onStartLoading();
        if (this.offerLoader == null)
        {
            this.offerLoader = new AppLoaderTask(this);
        }
    }

    /**
     * Only affects later calls to loadInBackground(), which checks this flag before using any categories already
     * held.
     */
    public final void disableLoading()
    {
        this.loadDisabled = true;
    }

    /**
     * Turns server categories into displayed ones by matching each offer to an installed package,
     * then gathers every unclaimed installed package into a trailing list whose handling depends
     * on the entry point and on how many categories matched.
     */
    private List<Pair2<CloneContract.Category, List<AppDataModel>>> buildCategories(final List<CloneContract.Category> list)
    {
        ArrayList<Pair2<CloneContract.Category, List<AppDataModel>>> result = new ArrayList<>();
        // Packages are removed from this map as offers claim them, so a package shows only in the
        // first category that lists it and the map ends holding only unclaimed packages.
        Map<String, PackageData> pkgMap = loadInstalledPackageMap();
        Pair2 other = null;
        for (CloneContract.Category category : list)
        {
            List<AppDataModel> arDatas = new ArrayList<>();
            int checked = 0;
            for (Offer offer : category.pkgs)
            {
                // An offer passes when each active variant's allow-list contains its package; a
                // null package name passes both checks.
                boolean b = (offer.pkgName == null || !AppHelper.isVariant99() || ViewUtils.contains(this.restrictedPkgs, offer.pkgName))
                        && (offer.pkgName == null || !AppHelper.isVariant60() || ViewUtils.contains(this.restrictedPkgsAlt, offer.pkgName));
                if (b)
                {
                    if (pkgMap.containsKey(offer.pkgName))
                    {
                        PackageData pkgData = pkgMap.get(offer.pkgName);
                        AppDataModel arData = new AppDataModel(pkgData, null, 0);
                        // The offer's checked flag becomes the initial selection and counts toward
                        // the category's checkedSize used for sorting.
                        arData.isChecked = offer.checked;
                        arData.offer = offer;
                        // Only offers with click URLs are flagged as offers, which also stops
                        // checkDefaultSelection from pre-checking an app.
                        if (AdLoadCache.hasClickUrls(offer))
                        {
                            arData.isOffer = true;
                        }
                        arDatas.add(arData);
                        pkgMap.remove(offer.pkgName);

                        boolean checkable = offer.checked;
                        if (checkable)
                        {
                            checked++;
                        }
                    }
                    // Category tips are copied down to offers without their own, whether or not
                    // the package is installed.
                    if (TextUtils.isEmpty(offer.tips))
                    {
                        offer.tips = category.tips;
                    }
                }
            }

            // Categories with no installed match are dropped.
            if (arDatas.size() > 0)
            {
                CloneContract.Category categoryItem = new CloneContract.Category(category.category, category.desc);
                // The "other" category is held aside so it can be placed after sorting, or merged
                // into the catch-all list for the secondary entry.
                if (TextUtils.equals("other", category.key))
                {
                    other = new Pair2<>(categoryItem, arDatas);
                }
                else
                {
                    if (TextUtils.equals("other", category.key))
                    {
                        checked = 0;
                    }
                    // checkedSize drives CategoryComparator; for example, a category with 2
                    // checked offers sorts before one with 1, whatever their sizes.
                    categoryItem.checkedSize = checked;
                    Pair2<CloneContract.Category, List<AppDataModel>> pairItem = new Pair2<>(categoryItem, arDatas);
                    result.add(pairItem);
                }
            }
        }

        Collections.sort(result, new CategoryComparator());
        // The primary entry puts "other" last; the secondary entry never adds it as its own
        // category.
        if (other != null && !this.secondaryEntry)
        {
            result.add(other);
        }

        List<AppDataModel> arDatas2 = new ArrayList<>();
        // Unclaimed packages go through the same allow-list filters as offers.
        for (String pkg : pkgMap.keySet())
        {
            if (!AppHelper.isVariant99()
                    || ViewUtils.contains(this.restrictedPkgs, pkg))
            {
                if (!AppHelper.isVariant60()
                        || ViewUtils.contains(this.restrictedPkgsAlt, pkg))
                {
                    PackageData pd = pkgMap.get(pkg);
                    AppDataModel appDataModel = new AppDataModel(pd, null, 0);
                    arDatas2.add(appDataModel);
                }
            }
        }

        // For the secondary entry, apps of "other" join the catch-all list, but only when at least
        // one unclaimed package exists; otherwise they appear in no category.
        if (arDatas2.size() > 0 && this.secondaryEntry && other != null)
        {
            arDatas2.addAll((Collection) other.second);
        }
        // Newest install first, so merged "other" apps are interleaved by install time too.
        Collections.sort(arDatas2, new InstallTimeComparator());
        String defaultTag = this.getContext().getResources().getString(R.string.clone_category_all_apps);
        // The secondary entry always ends with a catch-all category, even if empty; its title is
        // the "other" string only when matched categories precede it.
        if (this.secondaryEntry)
        {
            if (result.size() > 0)
            {
                result.add(new Pair2(new CloneContract.Category(this.getContext().getResources().getString(R.string.clone_category_other),
                        this.getContext().getResources().getString(R.string.clone_category_all_apps)),
                        arDatas2));
            }
            else
            {
                result.add(new Pair2(new CloneContract.Category("", defaultTag), arDatas2));
            }
        }
        else if (result.size() == 1 && ((CloneContract.Category) ((Pair2) result.get(0)).first).category.contains("other"))
        {
            ((CloneContract.Category) ((Pair2) result.get(0)).first).category = "";
        }
        else if (result.size() == 0)
        {
            // On the primary entry, unclaimed packages form the whole list only when no category
            // matched; when some did, they are not shown.
            if (loadDisabled)
            {
                result.add(new Pair2(new CloneContract.Category("", defaultTag), arDatas2));
            }
            else
            {
                List subApp = arDatas2;
                // Capped at nine apps; for example, 14 unclaimed packages show the 9 newest.
                // subList is a view backed by arDatas2.
                if (arDatas2.size() > 9)
                {
                    subApp = arDatas2.subList(0, 9);
                }
                result.add(new Pair2(new CloneContract.Category("", defaultTag), subApp));
                // An empty untitled category follows the capped list, as buildInstalledCategories
                // also does.
                result.add(new Pair2(new CloneContract.Category("", ""), new ArrayList()));
            }
        }

        return result;
    }

    /**
     * Maps package name to data for listed packages; with show_gms_packages_in_home set nothing is
     * excluded, otherwise packages in AppWhiteLists.gmsPackages, those PackageClient reports as
     * user packages and this app itself are left out. A repeated name keeps the later entry.
     */
    private Map<String, PackageData> loadInstalledPackageMap()
    {
        String[] userPkgNames = PackageClient.getInstance(this.getContext()).getUserPackages(DAApp
                .getInstance().getMdServerFlag());
        List<PackageInfo> packageInfoList = AdManager.AdPolicy.getPackageList(this.getContext());
        Map<String, PackageData> pkgDataMap = new HashMap<>();
        boolean showGmsPackages = ConfigPreferences.getInstance().getBooleanWithDefault("show_gms_packages_in_home");
        String packageName = this.getContext().getPackageName();
        Iterator<PackageInfo> iterator = packageInfoList.iterator();
        while (iterator.hasNext())
        {
            PackageData packageData2 = new PackageData(iterator.next());
            if (showGmsPackages)
            {
                pkgDataMap.put(packageData2.getPackageName(), packageData2);
            }
            else if (!AppWhiteLists.gmsPackages.contains(packageData2.getPackageName())
                    && !ViewUtils.contains(userPkgNames, packageData2.getPackageName())
                    && !TextUtils.equals(packageData2.getPackageName(), packageName))
            {
                pkgDataMap.put(packageData2.getPackageName(), packageData2);
            }
        }
        return pkgDataMap;
    }

    /**
     * Same filtering as loadInstalledPackageMap, but returned as a list in the order
     * getPackageList gives, for the usage-based path.
     */
    private List<PackageData> loadInstalledPackages()
    {
        String[] osPkgs;
        List<PackageData> packageDataList;
        osPkgs = PackageClient.getInstance(this.getContext()).getUserPackages(DAApp.getInstance().getMdServerFlag());
        List<PackageInfo> installedPackages = AdManager.AdPolicy.getPackageList(this.getContext());
        packageDataList = new ArrayList(installedPackages.size());
        boolean showGmsPackages = ConfigPreferences.getInstance().getBooleanWithDefault("show_gms_packages_in_home");
        String packagesName = this.getContext().getPackageName();
        for (PackageInfo info : installedPackages)
        {
            PackageData packageData = new PackageData(info);
            if (showGmsPackages)
            {
                packageDataList.add(packageData);
            }
            else
            {
                if (!AppWhiteLists.gmsPackages.contains(packageData.getPackageName())
                        && !ViewUtils.contains(osPkgs, packageData.getPackageName())
                        && !TextUtils.equals(packageData.getPackageName(), packagesName))
                {
                    packageDataList.add(packageData);
                }
            }

        }
        return packageDataList;

    }

    /**
     * Posts device, client and package info to the getlocalads endpoint and blocks up to 8 seconds
     * for the answer. No network, a timeout, any failure or a null response yields null, so the
     * caller tries the cache.
     */
    private List<CloneContract.Category> fetchRemoteCategories()
    {
        try
        {
            if (!DisplayUtils.isNetworkAvailable(this.getContext()))
            {
                return null;
            }

            if (TextUtils.equals("P1", "B78"))
            {
                requestUrl = "http://203.0.113.10:84/parallel/getlocalads";
            }
            if (TextUtils.isEmpty(requestUrl))
            {
                requestUrl = ConfigStore.getServerUrl(this.getContext(), "getlocalads");
            }
            // Taken before the request is built, so loadedTime on offers covers building, network
            // and parsing time.
            long time = System.currentTimeMillis();
            // The future serves as both success and error listener of the request, letting this
            // thread wait on get().
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            Context context = getContext();
            int entryType = this.secondaryEntry ? 1 : 0;
            CloneContract$OffersRequest offersRequest = new CloneContract$OffersRequest();
            String[] userPkgNames = PackageClient.getInstance(context).getUserPackages(DAApp.getInstance().getMdServerFlag());
            offersRequest.setEntryType(entryType);
            offersRequest.setOsPkgs(new HashSet<>(ViewUtils.getOsPackages(context)));
            // A null result from PackageClient is sent as an empty list rather than null.
            offersRequest.setPsApps(userPkgNames == null ? new ArrayList<String>() : Arrays.asList(userPkgNames));
            offersRequest.setDeviceInfo(AdInfoFactory.createDeviceInfo());
            offersRequest.setClientInfo(AdInfoFactory.createClientInfo(context));
            offersRequest.setPsDevInfo(AppUtils.getPsDevInfo(context));
            JsonRequestBase request = new JsonRequestBase(requestUrl,
                    offersRequest.toJson(), future, future, (byte) 0);
            // 5 second timeout with one retry; the get() below stops waiting after 8 seconds
            // whatever the retry state.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

            // Linking the request lets cancelling the future cancel the queued request.
            future.setRequest(request);

            request.setShouldCache(true);
            request.setTag(this);
            AppConfigLoader.getRequestQueue().add(request);

            // Blocks the loading thread; Volley errors surface here as ExecutionException and land
            // in the generic catch.
            JSONObject response = future.get(8, TimeUnit.SECONDS);
            if (response != null)
            {
                return parseCategories(response.toJSONString(), time);
            }
        }
        catch (TimeoutException e)
        {
            // Timeouts and other failures are reported with separate codes before returning null.
            Analytics.reportRequestError(1, "2");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Analytics.reportRequestError(1, "-1");
        }
        return null;
    }

    /**
     * Parses a getlocalads response into categories, one per key under "offers", with the key
     * stored on each; returns null for an empty string, a missing "offers" object or any parse
     * failure.
     */
    private List<CloneContract.Category> parseCategories(final String response, final long loadStartTime)
    {
        List<CloneContract.Category> result = null;
        if (!TextUtils.isEmpty(response))
        {
            try
            {
                JSONObject resultObj = JSONObject.parseObject(response);
                if (resultObj != null)
                {
                    JSONObject offersObj = resultObj.getJSONObject("offers");
                    if (offersObj != null)
                    {
                        // The raw response is cached before its categories are parsed, so
                        // loadInBackground can fall back to it when a later fetch fails.
                        AdManager.AdPolicy.writeFile(getContext(), "local_apps_classification_response_file.info",
                                response.getBytes());
                        Set<String> keysSet = offersObj.keySet();
                        result = new ArrayList<>();
                        for (String key : keysSet)
                        {
                            JSONObject cateObj = offersObj.getJSONObject(key);
                            CloneContract.Category category = JSON.parseObject(cateObj.toJSONString(),
                                    CloneContract.Category.class);
                            // Only fresh network responses have a positive start time. For them,
                            // each offer with click URLs is stamped and reported as loaded; for
                            // example, a request started 1200 ms earlier gives loadedTime 1200.
                            if (loadStartTime > 0)
                            {
                                for (Offer offer : category.pkgs)
                                {
                                    if (AdLoadCache.hasClickUrls(offer))
                                    {
                                        // Page id 24 for the secondary entry, 23 for the primary.
                                        offer.pageId = secondaryEntry ? 24 : 23;
                                        offer.createTime = System.currentTimeMillis();
                                        offer.loadedTime = Math.abs(System.currentTimeMillis() - loadStartTime);
                                        Analytics.reportOfferLoaded(offer, 1);
                                    }
                                }
                            }
                            category.key = key;
                            result.add(category);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // a malformed response yields no categories at all
                result = null;
            }
        }
        return result;
    }

    /**
     * Pre-checks the first app of the first category, but only when no app anywhere is an offer or
     * carries a checked offer; a null or empty list, or an empty first category, leaves everything
     * unchanged.
     */
    private static void checkDefaultSelection(final List<Pair2<CloneContract.Category, List<AppDataModel>>> categories)
    {
        if (categories != null
                && categories.size() > 0)
        {
            boolean checkedExist = false;
            for (Pair2<CloneContract.Category, List<AppDataModel>> category : categories)
            {
                for (AppDataModel app : category.second)
                {
                    if (app.isOffer)
                    {
                        checkedExist = true;
                    }
                    if (app.offer != null && app.offer.checked)
                    {
                        checkedExist = true;
                    }
                }
            }
            if (!checkedExist)
            {
                if (categories.get(0).second.size() > 0)
                {
                    categories.get(0).second.get(0).isChecked = true;
                }
            }
        }
    }

    /**
     * Fallback list built from installed packages alone. Apps with usage stats come first in their
     * natural order, then the rest newest-install first, all in one category titled with the
     * all-apps string; returns null when no app passes the filters.
     */
    private List<Pair2<CloneContract.Category, List<AppDataModel>>> buildInstalledCategories()
    {
        List<Pair2<CloneContract.Category, List<AppDataModel>>> result = null;
        Map<String, Pair2<LocalAppInfo, Integer>> appUsageStatsDataMap = AppUtils.getAppUsageMap(this.getContext());
        List<PackageData> installedPackages = loadInstalledPackages();
        List<AppDataModel> usageApps = new ArrayList();
        List<AppDataModel> restApps = new ArrayList();
        for (PackageData packageData : installedPackages)
        {
            boolean b = (packageData == null || !AppHelper.isVariant99() || ViewUtils.contains(this.restrictedPkgs, packageData.getPackageName()))
                    && (packageData == null || !AppHelper.isVariant60() || ViewUtils.contains(this.restrictedPkgsAlt, packageData.getPackageName()));
            if (b)
            {
                // Apps with a usage entry carry its usage data and count into the model.
                if (appUsageStatsDataMap.containsKey(packageData.getPackageName()))
                {
                    Pair2<LocalAppInfo, Integer> appUsageStats = appUsageStatsDataMap.get(packageData.getPackageName());
                    AppDataModel user = new AppDataModel(packageData, ((LocalAppInfo) appUsageStats.first).usageData, ((Integer) appUsageStats.second).intValue());
                    usageApps.add(user);
                }
                else
                {
                    AppDataModel user = new AppDataModel(packageData, null, 0);
                    restApps.add(user);
                }
            }
        }

        if (usageApps.size() > 0)
        {
            Collections.sort(usageApps);
        }
        if (restApps.size() > 0)
        {
            Collections.sort(restApps, new InstallTimeComparator());
        }
        result = new ArrayList();
        // Usage apps stay ahead of the install-time ordered rest.
        usageApps.addAll(restApps);

        // Returns null rather than an empty list here; the presenter shows its empty state for it.
        if (usageApps.size() == 0)
        {
            result = null;
        }
        else
        {
            // Only the primary entry with loading enabled caps at nine; for example, 20 apps show
            // the first 9. Secondary and disabled loads show all.
            List subUsageApps = usageApps;
            if (!secondaryEntry)
            {
                if (usageApps.size() > 9)
                {
                    if (!loadDisabled)
                    {
                        subUsageApps = usageApps.subList(0, 9);
                    }
                }
            }
            String defaultTag = this.getContext().getResources().getString(R.string.clone_category_all_apps);
            CloneContract.Category categoryItem = new CloneContract.Category("", defaultTag);
            result.add(new Pair2(categoryItem, subUsageApps));
            // The same case also appends an empty untitled category after the list.
            if (!secondaryEntry
                    && !loadDisabled)
            {
                result.add(new Pair2(new CloneContract.Category("",""), new ArrayList()));
            }
        }

        return result;
    }

    /**
     * Orders categories by checked offer count descending, then by app count descending; for
     * example, two categories with 1 checked offer each, holding 3 and 5 apps, put the 5-app one
     * first.
     */
    public static final class CategoryComparator implements Comparator
    {
        @Override
        public final int compare
                (
                        final Object o1, final Object o2
                )
        {
            Pair2<CloneContract.Category, List<AppDataModel>> pair1
                    = (Pair2<CloneContract.Category, List<AppDataModel>>) o1;
            Pair2<CloneContract.Category, List<AppDataModel>> pair2
                    = (Pair2<CloneContract.Category, List<AppDataModel>>) o2;
            if (((CloneContract.Category) pair1.first).checkedSize
                    == ((CloneContract.Category) pair2.first).checkedSize)
            {
                return ((List) pair2.second).size() - ((List) pair1.second).size();
            }
            else if (((CloneContract.Category) pair1.first).checkedSize
                    > ((CloneContract.Category) pair2.first).checkedSize)
            {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Orders apps by first install time, newest first, with equal times comparing as 0; explicit
     * comparisons avoid casting a long difference to int.
     */
    public static final class InstallTimeComparator implements Comparator
    {
        @Override
        public final int compare
                (
                        final Object o1, final Object o2
                )
        {
            AppDataModel model1 = (AppDataModel) o1;
            AppDataModel model2 = (AppDataModel) o2;
            long time1 = model1.packageData.packageInfo.firstInstallTime;
            long time2 = model2.packageData.packageInfo.firstInstallTime;
            if (time1 != time2)
            {
                if (time1 > time2)
                {
                    return -1;
                }
                if (time1 < time2)
                {
                    return 1;
                }
            }
            return 0;
        }
    }
}
