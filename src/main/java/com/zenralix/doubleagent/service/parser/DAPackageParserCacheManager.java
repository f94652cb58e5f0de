/*
 * Keeps parsed package data for two sets of apps, those installed on the phone and those installed
 * as plugins, plus a merged view of both, and answers permission and shared-user-id queries from
 * it. The model is built lazily on the first getPackageCacheMap call: a model loaded from local
 * storage is reconciled against the current application lists, any APK that has no stored entry or
 * whose modification time differs from the stored one is reparsed, and the result is saved only
 * when something changed. onPluginPackageChanged and onSystemPackageChanged then patch one package
 * in the matching map and rebuild the merged map and the shared-user-id permission memo. Reads and
 * writes of the model happen under the instance lock.
 */
package com.zenralix.doubleagent.service.parser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.service.PluginPackageManagerService;
import com.zenralix.doubleagent.service.pm.DAPackageParser;
import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.mdremote.common.ParserObject;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DAPackageParserCacheManager {
    /**
     * Select what parsePackageInfo returns: package info for QUERY_ACTIVITY, application info for
     * QUERY_APP_METAINFO.
     */
    public static final int QUERY_ACTIVITY = 1;
    public static final int QUERY_APP_METAINFO = 2;
    private DAPackageParserCacheDataManager mDAPackageParserCacheDataManager = new DAPackageParserCacheDataManager();
    private Set<String> mProtectedBroadcasts;
    private PluginPackageManagerService mPluginPackageManager;

    /**
     * Select which map getPackageCacheMap hands back; any value other than TYPE_PHONE_APP or
     * TYPE_PLUGIN_APP yields the merged map.
     */
    public static final int TYPE_MERGE = 1;
    public static final int TYPE_PHONE_APP = 2;
    public static final int TYPE_PLUGIN_APP = 3;

    private Context mContext;

    private PackageManagerEx mPackageManagerEx;
    private DAPackageParserCacheDataManager.PackageCacheModel mPackageCacheModel;

    /**
     * Memo of permission unions keyed first by uid, then by shared user id; the sets are held
     * weakly so the garbage collector may drop one, after which hasPermission rebuilds it, and
     * every package change clears the whole memo.
     */
    private SparseArray<ArrayMap<String, WeakReference<Set<String>>>> mShareuidPermissions;

    public DAPackageParserCacheManager(PackageManagerEx packageManagerEx, Context context, PluginPackageManagerService pluginPackageManager) {
        mPackageManagerEx = packageManagerEx;
        mProtectedBroadcasts = new HashSet<String>();

        mShareuidPermissions = new SparseArray<>();
        mContext = context;
        mPluginPackageManager = pluginPackageManager;
        // The set starts with the system broadcast actions listed in WhiteLists.
        mProtectedBroadcasts.addAll(WhiteLists.SYSTEM_PROTECT_BROADCAST_ACTIONS);
    }

    public Set<String> getProtectedBroadcasts() {
        return mProtectedBroadcasts;
    }

    /**
     * The map arguments and changed-package sets are filled only on the call that builds the
     * model; later calls ignore them. Callers get a shallow copy, so adding or removing keys never
     * touches the cached model.
     */
    public Map<String, DAPackageParserCache> getPackageCacheMap(int type, Map<String, ApplicationInfo> packageInfoMap, Set<String> changedPhonePackages, Set<String> changedPluginPackages) {
        synchronized (this) {
            // Only the first call pays for loading, listing and parsing; afterwards the model
            // changes only through the on...PackageChanged methods.
            if (mPackageCacheModel == null) {
                DAPackageParserCacheDataManager.PackageCacheModel packageCacheModel = mDAPackageParserCacheDataManager.loadLocalPackageMap();
                List<ApplicationInfo> phoneAppApplications = mPackageManagerEx.getPhoneAppApplications();
                List<ApplicationInfo> pluginAppApplications = mPackageManagerEx.getPluginApplicationInfoListByUid(DAClient.getVUid(), 0);

                HashMap<String, DAPackageParserCache> phonePackageCacheMap = new HashMap<>();
                HashMap<String, DAPackageParserCache> pluginPackageCacheMap = new HashMap<>();

                boolean bHasChanged = false;
                // Uses |= rather than || so the plugin list below is still reconciled when the
                // phone list already reported a change.
                bHasChanged |= buildNewPackageParserCacheIfNeed(phoneAppApplications, packageCacheModel.phonePackageCacheMap, phonePackageCacheMap, changedPhonePackages, packageInfoMap);
                bHasChanged |= buildNewPackageParserCacheIfNeed(pluginAppApplications, packageCacheModel.pluginPackageCacheMap, pluginPackageCacheMap, changedPluginPackages, packageInfoMap);

                DAPackageParserCacheDataManager.PackageCacheModel newPackageCacheModel = new DAPackageParserCacheDataManager.PackageCacheModel();
                newPackageCacheModel.phonePackageCacheMap = phonePackageCacheMap;
                newPackageCacheModel.pluginPackageCacheMap = pluginPackageCacheMap;
                // Plugin entries are put last, so a package name present in both sets resolves to
                // its plugin entry in the merged map.
                newPackageCacheModel.mergePackageCacheMap.putAll(phonePackageCacheMap);
                newPackageCacheModel.mergePackageCacheMap.putAll(pluginPackageCacheMap);

                // Storage is rewritten only when at least one entry was added, reparsed or
                // dropped.
                if (bHasChanged) {
                    mDAPackageParserCacheDataManager.savePackageCacheMap(newPackageCacheModel);
                }
                mPackageCacheModel = newPackageCacheModel;
            }

            Map<String, DAPackageParserCache> packageCacheMap = null;

            if (type == TYPE_PHONE_APP) {
                packageCacheMap = mPackageCacheModel.phonePackageCacheMap;
            } else if (type == TYPE_PLUGIN_APP) {
                packageCacheMap = mPackageCacheModel.pluginPackageCacheMap;
            } else {
                packageCacheMap = mPackageCacheModel.mergePackageCacheMap;
            }

            return new HashMap<>(packageCacheMap);
        }
    }

    /**
     * Copies the usable entries of serverCache, the model loaded from storage, into nativeCache,
     * reparsing stale ones, and removes entries for apps without a usable APK from serverCache.
     * Returns true when the new map differs from the stored one in content or size.
     */
    private boolean buildNewPackageParserCacheIfNeed(List<ApplicationInfo> applications, HashMap<String, DAPackageParserCache> serverCache,
                                                     HashMap<String, DAPackageParserCache> nativeCache, Set<String> changedPackages, Map<String, ApplicationInfo> applicationInfoMap) {
        boolean hasBeenChanged = false;
        for (ApplicationInfo applicationInfo : applications) {
            if (TextUtils.isEmpty(applicationInfo.publicSourceDir)) {
                DAPackageParserCache cache = serverCache.remove(applicationInfo.packageName);
                if (cache != null) {
                    hasBeenChanged = true;
                }
                continue;
            }
            File sourceDir = new File(applicationInfo.publicSourceDir);
            // A directory or a missing path counts as no APK, so the package is dropped just like
            // one with an empty source path.
            if (sourceDir.isDirectory() || !sourceDir.exists()) {
                DAPackageParserCache cache = serverCache.remove(applicationInfo.packageName);
                if (cache != null) {
                    hasBeenChanged = true;
                }
                continue;
            }
            boolean newInstall = false;
            DAPackageParserCache cache = serverCache.get(applicationInfo.packageName);
            // installTime holds the APK modification time recorded at parse time; for example a
            // stored 1000 against a file time of 2000 forces a reparse, and equal values reuse the
            // stored entry.
            if (cache == null || sourceDir.lastModified() != cache.installTime) {
                newInstall = true;
            }
            if (newInstall) {
                // Hands over the plugin manager's parser for this package when it has one; with
                // null, parsePackageLocked resolves and parses the APK itself.
                cache = parsePackageLocked(applicationInfo.packageName, applicationInfo, true, mPluginPackageManager.getDAPackageParser(applicationInfo.packageName));
                if (cache == null) {
                    // A package that cannot be parsed is left out of nativeCache without being
                    // marked as changed or added to changedPackages.
                    continue;
                }
                hasBeenChanged = true;
                if (changedPackages != null) {
                    changedPackages.add(applicationInfo.packageName);
                }
            }
            if (applicationInfoMap != null) {
                applicationInfoMap.put(applicationInfo.packageName, applicationInfo);
            }
            nativeCache.put(applicationInfo.packageName, cache);
        }
        // Catches stored packages that no longer appear in the list: for example 5 stored entries
        // against 4 current ones marks the model as changed.
        if (nativeCache.size() != serverCache.size()) {
            hasBeenChanged = true;
        }
        return hasBeenChanged;
    }

    /**
     * Parsing happens before taking the lock so the lock is held only for the map updates; a null
     * parser or failed parse removes the package from the plugin map.
     */
    public void onPluginPackageChanged(String packageName) {
        DAPackageParser cache = mPluginPackageManager.getDAPackageParser(packageName);
        DAPackageParserCache packageParserCache = null;
        if (cache != null) {
            packageParserCache = parsePackageLocked(packageName, null, false, cache);
        }
        synchronized (this) {
            if (packageParserCache != null) {
                mPackageCacheModel.pluginPackageCacheMap.put(packageName, packageParserCache);
            } else {
                mPackageCacheModel.pluginPackageCacheMap.remove(packageName);
            }
            synchronized (mShareuidPermissions) {
                // Shared-user-id membership may have changed, so every memoized permission union
                // is discarded.
                mShareuidPermissions.clear();
            }
            // The merged map is rebuilt whole with the same phone-then-plugin order, so plugin
            // entries still win on name clashes.
            mPackageCacheModel.mergePackageCacheMap.clear();
            mPackageCacheModel.mergePackageCacheMap.putAll(mPackageCacheModel.phonePackageCacheMap);
            mPackageCacheModel.mergePackageCacheMap.putAll(mPackageCacheModel.pluginPackageCacheMap);
        }
    }

    /**
     * Any failure looking the package up leaves applicationInfo null, which removes the package
     * from the phone map below.
     */
    public void onSystemPackageChanged(String packageName) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception ex) { }
        DAPackageParserCache packageParserCache = null;
        if (applicationInfo != null) {
            packageParserCache = parsePackageLocked(packageName, applicationInfo, false, null);
        }
        synchronized (this) {
            if (packageParserCache != null) {
                mPackageCacheModel.phonePackageCacheMap.put(packageName, packageParserCache);
            } else {
                mPackageCacheModel.phonePackageCacheMap.remove(packageName);
            }
            synchronized (mShareuidPermissions) {
                mShareuidPermissions.clear();
            }
            mPackageCacheModel.mergePackageCacheMap.clear();
            mPackageCacheModel.mergePackageCacheMap.putAll(mPackageCacheModel.phonePackageCacheMap);
            mPackageCacheModel.mergePackageCacheMap.putAll(mPackageCacheModel.pluginPackageCacheMap);
        }
    }

    /**
     * Parses the APK on every call without consulting the cache. Returns null when the package
     * cannot be found, the APK path is empty, a directory or missing, or type is neither query
     * constant.
     */
    public static Object parsePackageInfo(PackageManager packageManager, String packageName, ApplicationInfo applicationInfo, int flags, int type) {
        if (applicationInfo == null) {
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        if (TextUtils.isEmpty(applicationInfo.publicSourceDir))
            return null;
        File sourceDir = new File(applicationInfo.publicSourceDir);
        if (sourceDir.isDirectory() || !sourceDir.exists())
            return null;
        DAPackageParser cache = DAPackageParser.parsePackage(null, applicationInfo.publicSourceDir, 0, 4);
        if (type == QUERY_ACTIVITY) {
            return DAPackageParserCache.fromPackageParserPackageInfo(cache, flags);
        } else if (type == QUERY_APP_METAINFO) {
            return DAPackageParserCache.fromPackgeParserApplicationInfo(applicationInfo, cache, flags);
        }
        return null;
    }

    /**
     * Same checks and parsing as the static variant, but wraps the result in a ParserObject; an
     * unrecognised type gives an empty ParserObject instead of null.
     */
    public ParserObject parsePackageInfo(String packageName, ApplicationInfo applicationInfo, int flags, int type) {
        PackageManagerEx pm = new PackageManagerEx(mContext);
        if (applicationInfo == null) {
            try {
                applicationInfo = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        if (TextUtils.isEmpty(applicationInfo.publicSourceDir))
            return null;
        File sourceDir = new File(applicationInfo.publicSourceDir);
        if (sourceDir.isDirectory() || !sourceDir.exists())
            return null;
        DAPackageParser cache = DAPackageParser.parsePackage(null, applicationInfo.publicSourceDir, 0, 4);
        ParserObject parserObject = new ParserObject();
        if (type == QUERY_ACTIVITY) {
            parserObject.packageInfo = DAPackageParserCache.fromPackageParserPackageInfo(cache, flags);
        } else if (type == QUERY_APP_METAINFO) {
            parserObject.applicationInfo = DAPackageParserCache.fromPackgeParserApplicationInfo(applicationInfo, cache, flags);
        }
        return parserObject;

    }

    /**
     * Returns null when the package cannot be resolved or has no usable APK. With a parser
     * supplied, the recorded time is the parser's APK file modification time; otherwise it is the
     * source file's, matching the comparison made in buildNewPackageParserCacheIfNeed.
     */
    private DAPackageParserCache parsePackageLocked(String packageName, ApplicationInfo applicationInfo, boolean installed, DAPackageParser cache) {
        DAPackageParserCache packageParserCache = null;
        if (cache != null) {
            packageParserCache = DAPackageParserCache.fromPackageParser(cache, packageName, cache.getApkFile().lastModified());
        } else {
            if (applicationInfo == null) {
                try {
                    applicationInfo = mPackageManagerEx.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException ex) {
                    return packageParserCache;
                }
            }
            if (TextUtils.isEmpty(applicationInfo.publicSourceDir))
                return packageParserCache;
            File sourceDir = new File(applicationInfo.publicSourceDir);
            if (sourceDir.isDirectory() || !sourceDir.exists())
                return packageParserCache;
            // Unlike the static parsePackageInfo, this parse is given the service context.
            cache = DAPackageParser.parsePackage(mContext, applicationInfo.publicSourceDir, 0, 4);
            packageParserCache = DAPackageParserCache.fromPackageParser(cache, packageName, sourceDir.lastModified());
        }
        return packageParserCache;
    }

    /**
     * A package has a permission if it requests it itself or if any cached package with the same
     * shared user id requests it. The call to getPackageCacheMap takes the same lock again, which
     * Java's reentrant monitors allow.
     */
    public boolean hasPermission(int uid, String permission, String packageName) {
        synchronized (this) {
            boolean hasPermission = false;
            Map<String, DAPackageParserCache> packageCacheMap = getPackageCacheMap(TYPE_MERGE, null, null, null);
            DAPackageParserCache packageParserCache = packageCacheMap.get(packageName);
            if (packageParserCache != null) {
                hasPermission = packageParserCache.requestedPermissions.contains(permission);
                if (!hasPermission) {
                    if (!TextUtils.isEmpty(packageParserCache.shareUserId)) {
                        ArrayMap<String, WeakReference<Set<String>>> sharedUserIdMap;
                        // Only the SparseArray access is guarded here; the per-uid map is created
                        // on first use for that uid.
                        synchronized (mShareuidPermissions) {
                            sharedUserIdMap = mShareuidPermissions.get(uid);
                            if (sharedUserIdMap == null) {
                                sharedUserIdMap = new ArrayMap<>();
                                mShareuidPermissions.put(uid, sharedUserIdMap);
                            }
                        }
                        // A cleared weak reference reads as null, which sends control into the
                        // rebuild below just like a missing entry.
                        Set<String> sharedUserIdPermissions = sharedUserIdMap.get(packageParserCache.shareUserId) != null ?
                                sharedUserIdMap.get(packageParserCache.shareUserId).get() : null;
                        if (sharedUserIdPermissions == null) {
                            sharedUserIdPermissions = new HashSet<>();
                            // For example, if A and B share user id X, A requests P1 and B
                            // requests P2, the union is {P1, P2}, so a check of P2 for A succeeds.
                            for (DAPackageParserCache cache : packageCacheMap.values()) {
                                if (TextUtils.equals(cache.shareUserId, packageParserCache.shareUserId)) {
                                    sharedUserIdPermissions.addAll(cache.requestedPermissions);
                                }
                            }
                            sharedUserIdMap.put(packageParserCache.shareUserId, new WeakReference<>(sharedUserIdPermissions));
                        }
                        hasPermission = sharedUserIdPermissions != null && sharedUserIdPermissions.contains(permission);
                    }
                }
            }
            return hasPermission;
        }
    }

    /**
     * Returns null when the package is not cached or declares no shared user id.
     */
    public String getShareUserId(String packageName) {
        Map<String, DAPackageParserCache> caches = getPackageCacheMap(QUERY_ACTIVITY, null, null, null);
        DAPackageParserCache packageParserCache = caches.get(packageName);
        String shareUserId = packageParserCache == null ? null : packageParserCache.shareUserId;
        return shareUserId;
    }

}
