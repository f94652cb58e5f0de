/*
 * Builds the grouped app list for the home screen in a background loader. It reads the installed
 * packages and drops blacklisted ones, and also drops GMS packages unless a preference allows
 * them. It then removes packages in the user-0 list and the app's own package. Apps with an entry
 * in the usage map become "hot" candidates and the rest go to the all-apps list. The result is a
 * list of (title, apps) pairs: the hot group first, if any, then the all-apps group padded with
 * blank items to a multiple of four.
 */
package com.zenralix.parallel;

import android.content.pm.PackageInfo;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.zenralix.parallel.common.AppUtils;
import com.zenralix.parallel.model.AppDataModel;
import com.zenralix.parallel.model.EmptyPackageInfo;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.ui.loader.ReferredAppLoader;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.AssetConfigReader;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ViewUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the home list groups: at most three of the most-used apps first, then every remaining installed
 * app padded to full rows of four.
 */
public final class HomeAppsLoader extends AbstractResultLoader {

    @Override
    public final Object loadInBackground() {
        // Package names held for user 0; any installed package found here is left out of both
        // groups below.
        String[] cachedPackages = PackageClient.getInstance(getContext()).getUserPackages(0);
        // Keyed by package name; having an entry is what makes an app hot, and the pair's second
        // value becomes that model's number.
        Map<String, Pair2<LocalAppInfo, Integer>> adPackageMap = AppUtils.getAppUsageMap(getContext());
        List<PackageInfo> resultList = AdManager.AdPolicy.getPackageList(getContext());
        List<AppDataModel> hotAppList = new ArrayList<>();
        List<AppDataModel> allAppList = new ArrayList<>();
        String packageName = getContext().getPackageName();
        List<PackageData> filedResultList = new ArrayList<>(resultList.size());
        // When true, GMS packages stay in the list; otherwise any name in
        // AppWhiteLists.gmsPackages is skipped.
        boolean showGmsPackage = ConfigPreferences.getInstance().getBooleanWithDefault("show_gms_packages_in_home");
        for (PackageInfo targetPackageInfo : resultList) {
            PackageData packageData = new PackageData(targetPackageInfo);
            // The "P1" blacklist check runs first and excludes a package whatever the GMS
            // preference says.
            if (!AssetConfigReader.getInstance(getContext()).isBlacklisted("P1", packageData.getPackageName())) {
                if (showGmsPackage) {
                    filedResultList.add(packageData);
                } else {
                    if (!AppWhiteLists.gmsPackages.contains(packageData.getPackageName())) {
                        filedResultList.add(packageData);
                    }
                }
            }
        }

        LocalAppInfo localApp;
        // Walks with an explicit iterator so that rejected entries can be removed from
        // filedResultList during the same pass.
        for (Iterator<PackageData> iterator = filedResultList.iterator(); iterator.hasNext(); ) {
            PackageData localPack = iterator.next();
            // A package is kept only if it is neither in the user-0 list nor this app itself;
            // every kept package lands in exactly one of the two lists.
            if (!ViewUtils.contains(cachedPackages, localPack.getPackageName()) && !TextUtils.equals(localPack.getPackageName(), packageName)) {
                if (adPackageMap.containsKey(localPack.getPackageName())) {
                    localApp = adPackageMap.get(localPack.getPackageName()).first;
                    hotAppList.add(new AppDataModel(localPack, localApp.detail, adPackageMap.get(localPack.getPackageName()).second));
                } else {
                    allAppList.add(new AppDataModel(localPack, null, 0));
                }
            } else {
                iterator.remove();
            }
        }
        List<Pair2<String, List<AppDataModel>>> groups = new ArrayList<>();
        List<AppDataModel> removedHotGroupApp = new ArrayList<>(hotAppList.size());

        String title;
        if (hotAppList.size() > 0) {
            // Sorted by AppDataModel's natural order; only the first three stay. For example, with
            // 5 hot apps, indexes 3 and 4 move to removedHotGroupApp and later join the all-apps
            // group.
            Collections.sort(hotAppList);
            if (hotAppList.size() > 3) {
                removedHotGroupApp.addAll(hotAppList.subList(3, hotAppList.size()));
                hotAppList.removeAll(removedHotGroupApp);
            }
            // The count in the title is taken after trimming, so it is at most 3.
            title = getContext().getResources().getString(R.string.sr_apps_launcher_hot_item_title, hotAppList.size());
            groups.add(new Pair2<>(title, hotAppList));
        }

        if (removedHotGroupApp.size() > 0) {
            allAppList.addAll(removedHotGroupApp);
        }

        // Reached only when there is at least one app to show; with no hot and no other apps, the
        // result is an empty list.
        if (allAppList.size() > 0) {
            //sort all picked available apps list by the item name
            Collections.sort(allAppList, new NameComparator());

            // Collections.sort is stable, so after the priority sort, apps with equal priority
            // (including all apps without one) keep their name order.
            if (hotAppList.size() == 0) {
                //if no hotApps available, sort all listed apps by the fixed package priority
                Collections.sort(allAppList, new PriorityComparator());
            }

            // Taken before padding, so the title counts real apps only, not the blank fillers.
            int appsCount = allAppList.size();

            final int columnCount = 4;
            // Example: 10 apps gives 10 % 4 = 2, so 4 - 2 = 2 blanks are added and the list holds
            // 12 items; a count already divisible by 4 adds none.
            int lastTwoRowCount = allAppList.size() % columnCount;
            if (lastTwoRowCount > 0) {
                //fill the last row with common empty items.
                int fillCount = columnCount - lastTwoRowCount;
                for (int i = 0; i < fillCount; ++i) {
                    // Each filler wraps the shared blank PackageInfo instance, with no detail and
                    // a number of 0.
                    allAppList.add(new AppDataModel(new PackageData(EmptyPackageInfo.BlankPackageInfo.instance), null, 0));
                }
            }

            groups.add(new Pair2<>(getContext().getResources().getString(R.string.sr_apps_launcher_available_item_title, appsCount), allAppList));
        }
        return groups;
    }

    /**
     * Compares list items by display name; each item must implement
     * ReferredAppLoader.AppComparatorInter, or the cast throws ClassCastException.
     */
    public static final class NameComparator implements Comparator {
        /**
         * The locale is read once, when the comparator is created, so a later locale change does
         * not affect an existing instance.
         */
        private Collator collator = Collator.getInstance(Locale.getDefault());

        @SuppressWarnings("unchecked")
        @Override
        public final int compare(Object data1, Object data2) {
            ReferredAppLoader.AppComparatorInter m1 = (ReferredAppLoader.AppComparatorInter) data1;
            ReferredAppLoader.AppComparatorInter m2 = (ReferredAppLoader.AppComparatorInter) data2;
            // All whitespace is removed before comparing, so names such as "My App" and "MyApp"
            // compare as equal.
            return collator.getCollationKey(m1.getName().replaceAll("\\s*", ""))
                    .compareTo(collator.getCollationKey(m2.getName().replaceAll("\\s*", "")));
        }
    }

    public static final class PriorityComparator implements Comparator {
        /**
         * Four fixed package names mapped to priorities 1 to 4; every other package has no
         * priority.
         */
        private ArrayMap<String, Integer> priorities = new ArrayMap<>(4);

        public PriorityComparator() {
            priorities.put("com.facebook.katana", 1);
            priorities.put("com.sina.weibo", 2);
            priorities.put("com.tencent.mobileqq", 3);
            priorities.put("com.tencent.mm", 4);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final int compare(Object data1, Object data2) {
            ReferredAppLoader.AppComparatorInter m1 = (ReferredAppLoader.AppComparatorInter) data1;
            ReferredAppLoader.AppComparatorInter m2 = (ReferredAppLoader.AppComparatorInter) data2;

            Integer p1 = priorities.get(m1.getPackageName());
            Integer p2 = priorities.get(m2.getPackageName());

            // Two items with no priority meet here as null == null and return 0, which keeps their
            // earlier order under a stable sort.
            if (p1 == p2) {
                return 0;
            } else if (p1 == null) {
                // An item without a priority sorts after any item that has one.
                return 1;
            } else if (p2 == null) {
                return -1;
            } else {
                // A larger value sorts first: priority 4 comes before 1, since 1 - 4 is negative
                // when m1 holds 4.
                return p2 - p1;
            }
        }
    }

    /**
     * Passes null to the AbstractResultLoader constructor; getContext() is used throughout
     * loadInBackground.
     */
    protected HomeAppsLoader() {
        super(null);
    }
}
