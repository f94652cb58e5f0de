/*
 * Keeps a cached, versioned map of the packages installed for the current virtual uid, and uses it
 * to rewrite the ApplicationInfo, PackageInfo, ComponentInfo and ResolveInfo objects that the
 * remote package manager returns. Every cached lookup first calls updatePackageConfigVersionLocked
 * while holding the instance lock. That call sends the last known version to the remote
 * getInstalledPackages and rebuilds the map only when a different version comes back. Query
 * methods fetch from the remote side, remove entries whose package BlackLists blocks, and then
 * patch uids, data directories, source paths and enabled flags. Static helpers build the on-disk
 * layout under the hosted, core or 64-bit helper package's data directory, keyed by virtual uid
 * and package name.
 */
package com.zenralix.doubleagent.client;

import Reflection.android.content.pm.ApplicationInfoL;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.DADexOverride;
import com.zenralix.doubleagent.service.DAPackage;
import com.zenralix.doubleagent.service.DAParceledListSlice;
import com.zenralix.doubleagent.service.IDAPackageManager;
import com.zenralix.doubleagent.service.packageinstaller.PackageInstallInfo;
import com.zenralix.doubleagent.service.parser.DAReceiverInfoCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton. getInstance returns null until initialize has run, and a later
 * initialize is ignored, so the first manager passed in is kept. The capability flags are static
 * as well, because the static fix helpers read them without an instance.
 */
public class LocalPackageService {
    /**
     * Remote package manager. Every instance call that is not a pure path helper goes through it.
     */
    private IDAPackageManager mDAPackageManager;
    /**
     * Assigned once by initialize and null before that.
     */
    private static LocalPackageService _instance;
    /**
     * Read by the static fixPackageInfo and fixApplicationInfo helpers. It holds
     * DACapabilities.DEFAULT until setCapabilities replaces it, and it is not guarded by the
     * instance lock.
     */
    private static DACapabilities _capabilities = DACapabilities.DEFAULT;

    /**
     * Only the first call creates the instance. Later calls keep the existing manager even when
     * they pass a different one.
     */
    public static void initialize(IDAPackageManager manager) {
        if (_instance == null)
            _instance = new LocalPackageService(manager);
    }

    public static LocalPackageService getInstance() {
        return _instance;
    }

    /**
     * Affects only the uid and dataDir patching done after this call. Objects that were already
     * patched are not revisited.
     */
    public static void setCapabilities(DACapabilities capabilities) {
        _capabilities = capabilities;
    }

    public static DACapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * Version of the package list last received from the remote. It starts at the int default 0,
     * so the first refresh sends 0. It is written only while holding the lock on this.
     */
    private int mVersion;
    /**
     * Maps package name to its DAPackage configuration for the current virtual user, with blocked
     * packages left out. It is cleared and refilled as a whole whenever the remote reports a new
     * version.
     */
    private Map<String, DAPackage> mUserPackages;

    private LocalPackageService(IDAPackageManager packageManager) {
        mDAPackageManager = packageManager;
        mUserPackages = new HashMap<>();
    }

    /**
     * Refreshes the cache, then looks the package up. Returns null for packages that are not
     * installed in the virtual user and also for blocked ones.
     */
    public DAPackage getPackageConfiguration(String name) {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            return mUserPackages.get(name);
        }
    }

    /**
     * Returns a snapshot array of the cached keys, so later cache rebuilds do not change it. The
     * result is the same as getPluginPackages and includes non-plugin entries.
     */
    public String[] getInstalledPackageNames() {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            return mUserPackages.keySet().toArray(new String[mUserPackages.keySet().size()]);
        }
    }

    /**
     * Forwards the call with the caller's virtual uid. The remote result code is returned as is,
     * and -3 is returned when the binder call throws RemoteException.
     */
    public int clearApplicationUserData(String packageName) {
        int result;

        try {
            result = mDAPackageManager.clearApplicationUserData(DAClient.getVUid(), packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
            result = -3;
        }

        return result;
    }

    /**
     * Same pattern as clearApplicationUserData: the remote result is returned, or -3 when the
     * binder call fails.
     */
    public int deleteApplicationCacheFiles(String packageName) {
        int result;

        try {
            result = mDAPackageManager.deleteApplicationCacheFiles(DAClient.getVUid(), packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
            result = -3;
        }

        return result;
    }

    /**
     * Returns null when the remote call fails, so callers must handle null as well as an empty
     * list.
     */
    public List<DAReceiverInfoCache> queryStaticReceivers(String action) {
        List<DAReceiverInfoCache> result = null;
        try {
            result = mDAPackageManager.queryStaticReceivers(DAClient.getVUid(), action);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false when the remote call fails.
     */
    public boolean pluginHasSharedUid(String packageName) {
        boolean result = false;

        try {
            result = mDAPackageManager.pluginHasSharedUid(DAClient.getVUid(), packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Translates the per-class Boolean override: true gives ENABLED, false gives DISABLED, and a
     * missing entry or an uncached package gives DEFAULT. For example, componentStatus
     * {"com.example.Main" -> false} makes a lookup of that class name return
     * COMPONENT_ENABLED_STATE_DISABLED. The map is keyed by ComponentName.getClassName.
     */
    public int getComponentEnabledSetting(ComponentName componentName) {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            DAPackage daPackage = mUserPackages.get(componentName.getPackageName());
            if (daPackage != null) {
                Boolean enabled = daPackage.componentStatus.get(componentName.getClassName());
                return enabled != null ? (enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED) : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            } else
                return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        }
    }

    /**
     * Only the remote side is updated here; the local componentStatus map is not touched.
     * getComponentEnabledSetting reflects the change only after a later refresh receives a new
     * version and rebuilds the map.
     */
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
        try {
            mDAPackageManager.setComponentEnabledSetting(DAClient.getVUid(), componentName, newState, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the remote call fails.
     */
    public IntentFilter checkForProtectedActions(IntentFilter intent) {
        IntentFilter result = null;
        try {
            result = mDAPackageManager.checkForProtectedActions(DAClient.getVUid(), intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts with every override the remote returns; that list is not filtered by packageName. On
     * some SDK levels one more entry is appended, which redirects the app's own .cache jar to the
     * same relative files under its virtual data root. When the remote call fails, the list holds
     * only that local entry, or nothing.
     */
    public List<DADexOverride> getDexOverrides(String packageName) {
        List<DADexOverride> result = new ArrayList<>();

        try {
            DADexOverride[] dexOverrides = mDAPackageManager.getDexOverrides();
            for (DADexOverride dexOverride : dexOverrides) {
                result.add(dexOverride);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // KITKAT is 19 and M is 23, so the extra entry is skipped only on SDK 20, 21 and 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            String cachedJarPath = String.format("/data/data/%s/.cache/classes.jar", packageName);
            // Uses the root path without a trailing slash so that "/.cache" joins with a single
            // separator. For vuid 3 and com.example this gives
            // "/data/data/<hosted>/<HOST_ROOT_PATH>/3/com.example/.cache/classes.jar".
            String overrideJarPath = String.format("%s/.cache/classes.jar", getRootDataPath(DAClient.getVUid(), packageName, false));
            String enforcedDexPath = String.format("%s/.cache/classes.dex", getRootDataPath(DAClient.getVUid(), packageName, false));
            result.add(new DADexOverride(cachedJarPath, overrideJarPath, enforcedDexPath, null));
        }

        return result;
    }

    /**
     * Starts at PERMISSION_GRANTED, so a failed remote call reports the permission as granted.
     */
    public int checkPermission(String permName, String pkgName) {
        int result = PackageManager.PERMISSION_GRANTED;

        try {
            result = mDAPackageManager.checkPermission(DAClient.getVUid(), permName, pkgName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts at true, so a failed remote call reports a shared uid. Unlike most calls here, no
     * virtual uid is passed.
     */
    public boolean hasSameShareUid(String pkg1, String pkg2) {
        boolean result = true;

        try {
            result = mDAPackageManager.hasSameShareUid(pkg1, pkg2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Callers must hold the lock on this, because the method clears and refills mUserPackages. The
     * remote receives the current version and returns one. Only a different value replaces the map
     * with the slice contents, minus blocked packages. For example, with mVersion 5, a returned 7
     * rebuilds the map and sets mVersion to 7, while a returned 5 keeps the map. On
     * RemoteException the old version is returned, so the caller's assignment leaves mVersion
     * unchanged.
     */
    private int updatePackageConfigVersionLocked() {
        int version = mVersion;

        // Each call uses a new empty slice, which the remote call receives as its out-parameter
        // for the package list.
        DAParceledListSlice pkgs = new DAParceledListSlice(new ArrayList());
        try {
            version = mDAPackageManager.getInstalledPackages(DAClient.getVUid(), DAClient.getInitPackage(), mVersion, pkgs);
            if (version != mVersion) {
                mVersion = version;
                mUserPackages.clear();
                List<DAPackage> packages = pkgs.getList();
                for (DAPackage pkg : packages) {
                    // A blocked package is never cached, so every cached lookup treats it as not
                    // installed.
                    if(!BlackLists.shouldBlockPackage(pkg.packageName)){
                        mUserPackages.put(pkg.packageName, pkg);
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * For each ResolveInfo, patches whichever of activityInfo, providerInfo and serviceInfo are
     * set, looking up the configuration by that component's own package. A package missing from
     * the cache yields a null daPackage, which fixComponentInfoLocked ignores. A null collection
     * does nothing.
     */
    public void fixResolveInfo(Collection<ResolveInfo> ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (ResolveInfo info : ai) {
                    if (info.activityInfo != null) {
                        DAPackage daPackage = mUserPackages.get(info.activityInfo.packageName);
                        fixComponentInfoLocked(DAClient.getVUid(), daPackage, info.activityInfo);
                    }
                    // ResolveInfo.providerInfo exists only from KITKAT on, so the field is read
                    // only on those releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && info.providerInfo != null) {
                        DAPackage daPackage = mUserPackages.get(info.providerInfo.packageName);
                        fixComponentInfoLocked(DAClient.getVUid(), daPackage, info.providerInfo);
                    }
                    if (info.serviceInfo != null) {
                        DAPackage daPackage = mUserPackages.get(info.serviceInfo.packageName);
                        fixComponentInfoLocked(DAClient.getVUid(), daPackage, info.serviceInfo);
                    }
                }
            }
    }

    /**
     * Varargs form. Only packages present in the cache are patched; all others stay exactly as
     * returned.
     */
    public void fixPackageInfo(PackageInfo... ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (PackageInfo info : ai) {
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixPackageInfo(DAClient.getVUid(), info, daPackage);
                }
            }
    }

    /**
     * Collection form with the same rule: entries for uncached packages are left as they are.
     */
    public void fixPackageInfo(Collection<PackageInfo> ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (PackageInfo info : ai) {
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixPackageInfo(DAClient.getVUid(), info, daPackage);
                }
            }
    }

    /**
     * Static so that callers with their own vuid and configuration can use it. The method sets the
     * uid, forces the application enabled, moves dataDir unless fullRedirection is on, and runs
     * the full ApplicationInfo fix for plugins. It then clears instrumentation, patches every
     * component array, and copies the install time. daPackage must not be null, because
     * installTime is read at the end without a check.
     */
    public static void fixPackageInfo(int vuid, PackageInfo packageInfo, DAPackage daPackage) {
        // With hasSameUid the app sees the host's own uid; otherwise it gets the fixed value
        // 90000.
        if (getCapabilities().hasSameUid(packageInfo.packageName))
            packageInfo.applicationInfo.uid = android.os.Process.myUid();
        else
            packageInfo.applicationInfo.uid = 90000;
        packageInfo.applicationInfo.enabled = true;
        // When fullRedirection is off, dataDir points to the slash-less per-vuid path, for example
        // "/data/data/<hosted>/<HOST_ROOT_PATH>/2/com.example".
        if (!getCapabilities().fullRedirection()) {
            packageInfo.applicationInfo.dataDir = getRootDataPath(vuid, packageInfo.packageName, false);
        }
        // Source paths are rewritten only for plugins. A non-plugin keeps its original
        // ApplicationInfo paths here.
        if (daPackage != null && daPackage.isPlugin) {
            fixApplicationInfo(vuid, packageInfo.applicationInfo, daPackage);
        }
        packageInfo.instrumentation = null;

        // Each component array is patched separately because each component carries its own
        // applicationInfo and enabled flag.
        if (packageInfo.activities != null) {
            fixComponentInfoLocked(vuid, daPackage, packageInfo.activities);
        }
        if (packageInfo.receivers != null) {
            fixComponentInfoLocked(vuid, daPackage, packageInfo.receivers);
        }
        if (packageInfo.services != null) {
            fixComponentInfoLocked(vuid, daPackage, packageInfo.services);
        }
        if (packageInfo.providers != null) {
            fixComponentInfoLocked(vuid, daPackage, packageInfo.providers);
        }

        // Both install times are set to the install time stored in the configuration, so
        // lastUpdateTime always equals firstInstallTime.
        packageInfo.lastUpdateTime = daPackage.installTime;
        packageInfo.firstInstallTime = daPackage.installTime;
    }

    /**
     * Varargs form, used by the getPlugin*Info methods with a single result. Components of
     * uncached packages are skipped.
     */
    public void fixComponentInfo(ComponentInfo... ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (ComponentInfo info : ai) {
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixComponentInfoLocked(DAClient.getVUid(), daPackage, info);
                }
            }
    }

    /**
     * Accepts a raw Collection and casts each element. An element that is not a ComponentInfo
     * throws ClassCastException.
     */
    public void fixComponentInfo(Collection ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (Object item : ai) {
                    ComponentInfo info = (ComponentInfo) item;
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixComponentInfoLocked(DAClient.getVUid(), daPackage, info);
                }
            }
    }

    /**
     * Typed form for provider lists. Each ProviderInfo is treated as a plain ComponentInfo.
     */
    public void fixProviderInfo(Collection<ProviderInfo> ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (ComponentInfo info : ai) {
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixComponentInfoLocked(DAClient.getVUid(), daPackage, info);
                }
            }
    }

    /**
     * Static and takes no lock itself. Instance callers already hold the lock on this, and the
     * static fixPackageInfo passes its own configuration.
     */
    public static void fixComponentInfoLocked(int vuid, DAPackage daPackage, ComponentInfo... ai) {
        for (ComponentInfo info : ai) {
            fixComponentInfoLocked(vuid, daPackage, info);
        }
    }

    /**
     * An explicit componentStatus entry decides enabled; without one, the component is disabled
     * only when its name is in disableStaticComponents. For example, a component missing from
     * componentStatus but listed in disableStaticComponents ends with enabled=false. Its
     * applicationInfo is then patched the same way as the package's.
     */
    public static void fixComponentInfoLocked(int vuid, DAPackage daPackage, ComponentInfo info) {
        if (daPackage != null) {
            Boolean dapStatus = daPackage.componentStatus.get(info.name);
            info.enabled = dapStatus != null ? dapStatus : (!daPackage.disableStaticComponents.contains(info.name));
            fixApplicationInfo(vuid, info.applicationInfo, daPackage);
        }
    }

    /**
     * True for any cached, non-blocked package, even when isPlugin is false. This differs from
     * isPlugin, which also requires the flag.
     */
    public boolean isPluginPackage(String packageName) {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            return mUserPackages.containsKey(packageName);
        }
    }

    /**
     * Varargs form. ApplicationInfo entries of uncached packages are left untouched.
     */
    public void fixApplicationInfo(ApplicationInfo... ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (ApplicationInfo info : ai) {
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixApplicationInfo(DAClient.getVUid(), info, daPackage);
                }
            }
    }

    /**
     * Collection form with the same rule as the varargs form.
     */
    public void fixApplicationInfo(Collection<ApplicationInfo> ai) {
        if (ai != null)
            synchronized (this) {
                mVersion = updatePackageConfigVersionLocked();
                for (ApplicationInfo info : ai) {
                    DAPackage daPackage = mUserPackages.get(info.packageName);
                    if (daPackage != null)
                        fixApplicationInfo(DAClient.getVUid(), info, daPackage);
                }
            }
    }

    /**
     * Order matters: the uid is set first, then enabled and dataDir, then the library directory,
     * and the plugin source paths last. For the "com.phantom" package, the nativeLibraryDir set by
     * customLibraries is overwritten again with the host's value.
     */
    public static void fixApplicationInfo(int vuid, ApplicationInfo ai, DAPackage daPackage) {
        if (getCapabilities().hasSameUid(ai.packageName)) {
            ai.uid = android.os.Process.myUid();
            // When forgeUid is off, one exact pair of init package and target package literals
            // gets the fixed uid instead of the host uid.
            if(!getCapabilities().forgeUid()) {
                if(TextUtils.equals(DAClient.getInitPackage(), "com.google.android.play.games")
                        && TextUtils.equals("com.google.android.gms", ai.packageName)) {
                    ai.uid = 90000;
                }
            }
        } else {
            ai.uid = 90000;
        }

        ai.enabled = true;
        // Same dataDir rule as in fixPackageInfo: the slash-less path under the hosted package,
        // used only when fullRedirection is off.
        if (!getCapabilities().fullRedirection()) {
            ai.dataDir = getRootDataPath(vuid, ai.packageName, false);
        }

        if (daPackage != null) {
            // customLibraries redirects nativeLibraryDir to the slash-terminated per-package
            // directory under the core package, for example
            // "/data/data/<core>/<HOST_ROOT_PATH>/lib/com.example/".
            if (daPackage.customLibraries) {
                ai.nativeLibraryDir = getLibraryPath(ai.packageName, true);
            }

            if (daPackage.isPlugin) {
                // The package literally named "com.phantom" is pointed at the host APK; every
                // other plugin is pointed at its own installed copy.
                if (TextUtils.equals(daPackage.packageName, "com.phantom")) {
                    fixPhantomRootApplicationInfo(ai);
                } else {
                    fixApplicationInfoForPlugin(ai);
                }
            }
        }
    }

    /**
     * Copies the host app's source location into every source field, so the package resolves its
     * code from the host's APK. It also takes the host's nativeLibraryDir. publicSourceDir comes
     * from the host's publicSourceDir, while the hidden scan fields use sourceDir.
     */
    private static void fixPhantomRootApplicationInfo(ApplicationInfo ai) {
        ApplicationInfo coreAi = DAApplication.getApplication().getApplicationInfo();
        ai.publicSourceDir = coreAi.publicSourceDir;
        ai.sourceDir = coreAi.sourceDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ApplicationInfoL sets fields that the public API does not expose. Each split array
            // holds exactly one element, the same APK.
            ApplicationInfoL.scanSourceDir.set(ai, coreAi.sourceDir);
            ApplicationInfoL.scanPublicSourceDir.set(ai, coreAi.sourceDir);
            ApplicationInfoL.splitPublicSourceDirs.set(ai, new String[]{coreAi.sourceDir});
            ApplicationInfoL.splitSourceDirs.set(ai, new String[]{coreAi.sourceDir});
            // processName is filled from the package name only when empty, and only on Lollipop
            // and later.
            if (TextUtils.isEmpty(ai.processName)) {
                ai.processName = ai.packageName;
            }
        }

        ai.nativeLibraryDir = coreAi.nativeLibraryDir;
    }

    /**
     * Points publicSourceDir, sourceDir and the hidden scan and split fields at the plugin's
     * copied APK. For com.example this is
     * "/data/data/<core>/<HOST_ROOT_PATH>/app/com.example/base-1.apk".
     */
    private static void fixApplicationInfoForPlugin(ApplicationInfo ai) {
        ai.publicSourceDir = getPluginSourcePath(ai.packageName);
        ai.sourceDir = ai.publicSourceDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ApplicationInfoL.scanSourceDir.set(ai, ai.sourceDir);
            ApplicationInfoL.scanPublicSourceDir.set(ai, ai.sourceDir);
            ApplicationInfoL.splitPublicSourceDirs.set(ai, new String[]{ai.sourceDir});
            ApplicationInfoL.splitSourceDirs.set(ai, new String[]{ai.sourceDir});
            if (TextUtils.isEmpty(ai.processName)) {
                ai.processName = ai.packageName;
            }
        }
    }

    /**
     * Returns the same cached key snapshot as getInstalledPackageNames, including packages whose
     * isPlugin flag is false.
     */
    public String[] getPluginPackages() {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            return mUserPackages.keySet().toArray(new String[mUserPackages.keySet().size()]);
        }
    }

    /**
     * Returns the input without any cached package. The result passes through a HashSet, so
     * duplicates collapse and order is lost. For example, ["a","b","a"] with only "b" cached gives
     * ["a"]. A null input throws.
     */
    public String[] filterOutPluginPackages(String[] packages) {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            Set<String> result = new HashSet<>();
            for (String pack : packages) {
                if (!mUserPackages.containsKey(pack))
                    result.add(pack);
            }
            return result.toArray(new String[result.size()]);
        }
    }

    /**
     * When the resolved activity is an alias (targetActivity is set), replaces target.activityInfo
     * with the real activity's info from the given context's PackageManager. The intent's
     * component is rewritten only when the intent was already explicit. If the lookup fails, both
     * stay unchanged.
     */
    public static void handleActivityAliasIfNeeded(Context context, Intent intent, ResolveInfo target) {
        if (target.activityInfo.targetActivity != null) {
            try {
                ComponentName targetComponent = new ComponentName(target.activityInfo.packageName, target.activityInfo.targetActivity);
                target.activityInfo = context.getPackageManager().getActivityInfo(targetComponent, 0);
                if (intent.getComponent() != null)
                    intent.setComponent(targetComponent);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remote is asked only when the package is cached and flagged isPlugin; otherwise null is
     * returned without a remote call. A non-null result is patched through the varargs
     * fixPackageInfo, which refreshes the cache again.
     */
    public PackageInfo getPluginPackageInfo(String packageName, int flags) {
        PackageInfo result = null;
        if (isPlugin(packageName)) {
            try {
                result = mDAPackageManager.getPluginPackageInfo(DAClient.getVUid(), DAClient.getInitPackage(), packageName, flags);
                if (result != null)
                    fixPackageInfo(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same answer as isPlugin: the package must be cached and flagged as a plugin.
     */
    public boolean isCustomInstallPluginPackage(String packageName) {
        return isPlugin(packageName);
    }

    /**
     * The installer is read under the lock, and the fallback is applied after the lock is
     * released. "android" is returned when the package is not cached or its installer is null or
     * empty.
     */
    public String getInstallerName(String packageName) {
        String installer;
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            DAPackage daPackage = mUserPackages.get(packageName);

            if (daPackage != null) {
                installer = daPackage.installer;
            } else {
                installer = null;
            }
        }

        return TextUtils.isEmpty(installer) ? "android" : installer;
    }

    /**
     * Same gating as getPluginPackageInfo. The result goes through the instance
     * fixApplicationInfo, which patches it only if the package is still cached after its own
     * refresh.
     */
    public ApplicationInfo getPluginApplicationInfo(String packageName, int flags) {
        ApplicationInfo result = null;
        if (isPlugin(packageName)) {
            try {
                result = mDAPackageManager.getPluginApplicationInfo(DAClient.getVUid(), DAClient.getInitPackage(), packageName, flags);
                if (result != null)
                    fixApplicationInfo(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gated on the component's package being a cached plugin. A non-null result is patched as a
     * ComponentInfo, which also rewrites its applicationInfo.
     */
    public ActivityInfo getPluginActivityInfo(ComponentName componentName, int flags) {
        ActivityInfo result = null;

        if (isPlugin(componentName.getPackageName())) {
            try {
                result = mDAPackageManager.getPluginActivityInfo(DAClient.getVUid(), DAClient.getInitPackage(), componentName, flags);
                if (result != null)
                    fixComponentInfo(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Receivers are returned as ActivityInfo, like in the platform API, and patched the same way
     * as activities.
     */
    public ActivityInfo getPluginReceiverInfo(ComponentName componentName, int flags) {
        ActivityInfo result = null;

        if (isPlugin(componentName.getPackageName())) {
            try {
                result = mDAPackageManager.getPluginReceiverInfo(DAClient.getVUid(), DAClient.getInitPackage(), componentName, flags);
                if (result != null)
                    fixComponentInfo(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same gating and patching as getPluginActivityInfo, for services.
     */
    public ServiceInfo getPluginServiceInfo(ComponentName componentName, int flags) {
        ServiceInfo result = null;

        if (isPlugin(componentName.getPackageName())) {
            try {
                result = mDAPackageManager.getPluginServiceInfo(DAClient.getVUid(), DAClient.getInitPackage(), componentName, flags);
                if (result != null)
                    fixComponentInfo(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same gating and patching as getPluginActivityInfo, for providers.
     */
    public ProviderInfo getPluginProviderInfo(ComponentName componentName, int flags) {
        ProviderInfo result = null;

        if (isPlugin(componentName.getPackageName())) {
            try {
                result = mDAPackageManager.getPluginProviderInfo(DAClient.getVUid(), DAClient.getInitPackage(), componentName, flags);
                if (result != null)
                    fixComponentInfo(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Modifies the remote list in place: blocked entries are removed first, then the rest are
     * patched. Returns null if the remote call throws RemoteException.
     */
    public List<ResolveInfo> queryPluginIntentActivities(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = null;
        try {
            result = mDAPackageManager.queryPluginIntentActivities(DAClient.getVUid(), DAClient.getInitPackage(), intent, resolvedType, flags);
            filterBlockedPackagesByResolveInfo(result);
            fixResolveInfo(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same remove-then-patch sequence as queryPluginIntentActivities, for broadcast receivers.
     */
    public List<ResolveInfo> queryPluginIntentReceivers(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = null;
        try {
            result = mDAPackageManager.queryPluginIntentReceivers(DAClient.getVUid(), DAClient.getInitPackage(), intent, resolvedType, flags);
            filterBlockedPackagesByResolveInfo(result);
            fixResolveInfo(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same remove-then-patch sequence, for services.
     */
    public List<ResolveInfo> queryPluginIntentServices(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = null;
        try {
            result = mDAPackageManager.queryPluginIntentServices(DAClient.getVUid(), DAClient.getInitPackage(), intent, resolvedType, flags);
            filterBlockedPackagesByResolveInfo(result);
            fixResolveInfo(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Blocked packages are removed before patching, so fixPackageInfo never looks up a package
     * that is missing from the cache because it was blocked.
     */
    public List<PackageInfo> getPluginInstalledPackages(int flags) {
        List<PackageInfo> result = null;
        try {
            result = mDAPackageManager.getPluginInstalledPackages(DAClient.getVUid(), DAClient.getInitPackage(), flags);
            filterBlockedPackagesByPackageInfo(result);
            fixPackageInfo(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same remove-then-patch sequence, for ApplicationInfo lists.
     */
    public List<ApplicationInfo> getPluginInstalledApplications(int flags) {
        List<ApplicationInfo> result = null;
        try {
            result = mDAPackageManager.getPluginInstalledApplications(DAClient.getVUid(), DAClient.getInitPackage(), flags);
            filterBlockedPackagesByApplicationInfo(result);
            fixApplicationInfo(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A provider whose package is blocked becomes null, so its authority resolves to nothing, the
     * same as an unknown authority.
     */
    public ProviderInfo resolvePluginContentProvider(String authority, int flags) {
        ProviderInfo result = null;
        try {
            result = mDAPackageManager.resolvePluginContentProvider(DAClient.getVUid(), DAClient.getInitPackage(), authority, flags);
            if (result != null){
                if(!BlackLists.shouldBlockPackage(result.packageName)){
                    fixComponentInfo(result);
                }else{
                    result = null;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same remove-then-patch sequence, for provider ResolveInfo entries.
     */
    public List<ResolveInfo> queryPluginIntentProviders(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = null;
        try {
            result = mDAPackageManager.queryPluginIntentProviders(DAClient.getVUid(), DAClient.getInitPackage(), intent, resolvedType, flags);
            filterBlockedPackagesByResolveInfo(result);
            fixResolveInfo(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filters and patches in place the ProviderInfo list registered for the given process name.
     */
    public List<ProviderInfo> queryPluginContentProviders(String processName, int flags) {
        List<ProviderInfo> pis = null;
        try {
            pis = mDAPackageManager.queryPluginContentProviders(DAClient.getVUid(), DAClient.getInitPackage(), processName, flags);
            filterBlockedPackagesByProviderInfo(pis);
            fixComponentInfo(pis);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return pis;
    }

    /**
     * Mode 0644 gives the owner read and write and everyone else read, so the remote side, running
     * as another process, can open the APK. The vuid is stamped into the request so the install
     * targets the caller's virtual user.
     */
    public void installPackage(final PackageInstallInfo packageInstallInfo) {
        try {
            IOUtils.nativeChmod(packageInstallInfo.apkPath, 0644);
            packageInstallInfo.vuid = DAClient.getVUid();
            mDAPackageManager.installPackageFromPm(packageInstallInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Results arrive through the observers. When the binder call fails, the failure is only
     * printed and no observer is called from here.
     */
    public void deletePackage(String packageName, IPackageDeleteObserver observer, IPackageDeleteObserver2 observer2) {
        try {
            mDAPackageManager.deletePackage(DAClient.getVUid(), packageName, observer, observer2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The size report arrives through the observer; a failed call is only printed.
     */
    public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer) {
        try {
            mDAPackageManager.getPackageSizeInfo(DAClient.getVUid(), packageName, observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the remote answer unfiltered and unpatched, or null on failure. The permission and
     * group queries below follow the same rule.
     */
    public PermissionInfo getPluginPermissionInfo(String name) {
        PermissionInfo result = null;
        try {
            result = mDAPackageManager.getPluginPermissionInfo(DAClient.getVUid(), DAClient.getInitPackage(), name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public PermissionGroupInfo getPluginPermissionGroupInfo(String name) {
        PermissionGroupInfo result = null;
        try {
            result = mDAPackageManager.getPluginPermissionGroupInfo(DAClient.getVUid(), DAClient.getInitPackage(), name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<PermissionInfo> queryPluginPermissionsByGroup(String group) {
        List<PermissionInfo> result = null;
        try {
            result = mDAPackageManager.queryPluginPermissionsByGroup(DAClient.getVUid(), DAClient.getInitPackage(), group);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<PermissionGroupInfo> getAllPluginPermissionGroups() {
        List<PermissionGroupInfo> result = null;
        try {
            result = mDAPackageManager.getAllPluginPermissionGroups(DAClient.getVUid(), DAClient.getInitPackage());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The PackageInfo objects are returned without blocklist filtering or fixPackageInfo patching,
     * unlike getPluginInstalledPackages.
     */
    public List<PackageInfo> getPluginPackagesHoldingPermissions(String[] permissions, int flags) {
        List<PackageInfo> result = null;
        try {
            result = mDAPackageManager.getPluginPackagesHoldingPermissions(DAClient.getVUid(), DAClient.getInitPackage(), permissions, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes no virtual uid; the remote receives only the package name.
     */
    public ApplicationInfo getApplicationInfoFromSystem(String packageName) {
        ApplicationInfo result = null;
        try {
            result = mDAPackageManager.getApplicationInfoFromSystem(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts at -17, which is returned unchanged when the remote call fails.
     */
    public int installPhantomPackage(String packageName, String path, Signature[] signatures, String installerPackageName, String[] grantedPermissions) {
        int result = -17;
        try {
            result = mDAPackageManager.installPhantomPackage(DAClient.getVUid(), packageName, path, signatures, installerPackageName, grantedPermissions);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as installPhantomPackage, plus the replace flag; -17 is returned when the remote call
     * fails.
     */
    public int installPhantomPackage2(String packageName, String path, Signature[] signatures, String installerPackageName, String[] grantedPermissions, boolean replace) {
        int result = -17;
        try {
            result = mDAPackageManager.installPhantomPackage2(DAClient.getVUid(), packageName, path, signatures, installerPackageName, grantedPermissions, replace);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * -17 is returned when the remote call fails.
     */
    public int uninstallPackage(String packageName) {
        int result = -17;
        try {
            result = mDAPackageManager.uninstallPackage(DAClient.getVUid(), packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Passes no virtual uid; returns false when the remote call fails.
     */
    public boolean isPhantomPackage(String packageName) {
        boolean result = false;
        try {
            result = mDAPackageManager.isPhantomPackage(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns an empty array instead of null when the remote call fails.
     */
    public String[] getPhantomPackages() {
        String[] result = new String[0];
        try {
            result = mDAPackageManager.getPhantomPackages();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * False for packages that are uncached, blocked, or not flagged isPlugin.
     */
    private boolean isPlugin(String packageName) {
        synchronized (this) {
            mVersion = updatePackageConfigVersionLocked();
            DAPackage daPackage = mUserPackages.get(packageName);
            return daPackage != null ? daPackage.isPlugin : false;
        }
    }

    /**
     * After removing index i, the loop steps i back so that the element shifted into slot i is
     * checked next. For example, with [blocked A, B], A is removed, i goes to -1 and then 0, and B
     * is checked. The first non-null of activity, service and provider decides; an entry with none
     * of them is kept.
     */
    private void filterBlockedPackagesByResolveInfo(List<ResolveInfo> info) {
        for(int i = 0 ; i < info.size() ; i++){
            ComponentInfo componentInfo = null;
            ResolveInfo resolveInfo = info.get(i);
            if(resolveInfo.activityInfo != null){
                componentInfo = resolveInfo.activityInfo;
            }else if(resolveInfo.serviceInfo != null){
                componentInfo = resolveInfo.serviceInfo;
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resolveInfo.providerInfo != null){
                componentInfo = resolveInfo.providerInfo;
            }
            if(componentInfo != null && BlackLists.shouldBlockPackage(componentInfo.packageName)){
                info.remove(i);
                i--;
            }
        }
    }

    /**
     * Same remove-and-step-back loop, keyed on PackageInfo.packageName.
     */
    private void filterBlockedPackagesByPackageInfo(List<PackageInfo> info) {
        for(int i = 0 ; i < info.size() ; i++){
            PackageInfo packageInfo = info.get(i);
            if(BlackLists.shouldBlockPackage(packageInfo.packageName)){
                info.remove(i);
                i--;
            }
        }

    }

    /**
     * Same loop, keyed on ApplicationInfo.packageName.
     */
    private void filterBlockedPackagesByApplicationInfo(List<ApplicationInfo> info) {
        for(int i = 0 ; i < info.size() ; i++){
            ApplicationInfo applicationInfo = info.get(i);
            if(BlackLists.shouldBlockPackage(applicationInfo.packageName)){
                info.remove(i);
                i--;
            }
        }
    }

    /**
     * Same loop, keyed on ProviderInfo.packageName.
     */
    private void filterBlockedPackagesByProviderInfo(List<ProviderInfo> info) {
        for(int i = 0 ; i < info.size() ; i++){
            ProviderInfo providerInfo = info.get(i);
            if(BlackLists.shouldBlockPackage(providerInfo.packageName)){
                info.remove(i);
                i--;
            }
        }
    }

    /**
     * Calls mkdirs on every call and ignores its result, so the same File is returned whether the
     * directory already existed, was created, or could not be made.
     */
    public static File getConfigRootPath() {
        String path = String.format("/data/data/%s/%s", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH);
        File hostRootPath = new File(path);
        hostRootPath.mkdirs();
        return hostRootPath;
    }

    /**
     * Resolves a file name inside the configuration root, which getConfigRootPath creates on the
     * way.
     */
    public static File getConfigPath(String file) {
        return new File(getConfigRootPath(), file);
    }

    /**
     * The per-vuid root is slash-terminated. It uses default-locale digits only when
     * isExitArabPath finds that such a directory already exists; otherwise it uses Locale.ENGLISH.
     * For example, vuid 12 in English gives "/data/data/<hosted>/<HOST_ROOT_PATH>/12/".
     */
    public static String getInternalStorageRootDataPath(int vuid) {
        String path;
        if (isExitArabPath(vuid)) {
            path = String.format("/data/data/%s/%s/%d/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid);
        } else {
            path = String.format(Locale.ENGLISH, "/data/data/%s/%s/%d/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid);
        }
        return path;
    }

    /**
     * This overload adds a trailing slash, whereas the fix methods call the three-argument form
     * with false.
     */
    public static String getRootDataPath(int vuid, String packagerName) {
        return getRootDataPath(vuid, packagerName, true);
    }

    /**
     * Lives under the hosted package, while the per-package library paths below use the core
     * package.
     */
    public static String getLibraryRootPath() {
        return String.format("/data/data/%s/%s/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, "lib");
    }

    public static String getLibraryPath(String packageName) {
        return getLibraryPath(packageName, false);
    }

    /**
     * For com.example without a slash this gives
     * "/data/data/<core>/<HOST_ROOT_PATH>/lib/com.example".
     */
    public static String getLibraryPath(String packageName, boolean trailingSlash) {
        return trailingSlash ? String.format("/data/data/%s/%s/%s/%s/", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, "lib", packageName)
                : String.format("/data/data/%s/%s/%s/%s", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, "lib", packageName);
    }

    /**
     * The directory is named "lib-" followed by the ABI string and sits under the core package.
     */
    public static String getLibraryRootPathForAbi(String abi) {
        return String.format("/data/data/%s/%s/lib-%s/", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, abi);
    }

    public static String getLibraryPathForAbi(String packageName, String abi) {
        return getLibraryPathForAbi(packageName, abi, false);
    }

    /**
     * Places the package directory inside the "lib-<abi>" root, with an optional trailing slash.
     */
    public static String getLibraryPathForAbi(String packageName, String abi, boolean trailingSlash) {
        return trailingSlash ? String.format("/data/data/%s/%s/lib-%s/%s/", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, abi, packageName)
                : String.format("/data/data/%s/%s/lib-%s/%s", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, abi, packageName);
    }

    /**
     * Always slash-terminated and under the hosted package, in a "dex" directory per package.
     */
    public static String getOatDexDir(String packageName) {
        return String.format("/data/data/%s/%s/%s/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, "dex", packageName);
    }

    /**
     * Four branches cover trailing slash yes or no, crossed with default or English locale. For
     * vuid 2, com.example and trailingSlash false the result is
     * "/data/data/<hosted>/<HOST_ROOT_PATH>/2/com.example".
     */
    public static String getRootDataPath(int vuid, String packagerName, boolean trailingSlash) {
        String path;

        if(trailingSlash) {
            if (isExitArabPath(vuid)) {
                path = String.format("/data/data/%s/%s/%d/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packagerName);
            } else {
                path = String.format(Locale.ENGLISH, "/data/data/%s/%s/%d/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packagerName);
            }
        } else {
            if (isExitArabPath(vuid)) {
                path = String.format("/data/data/%s/%s/%d/%s", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packagerName);
            } else {
                path = String.format(Locale.ENGLISH, "/data/data/%s/%s/%d/%s", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packagerName);
            }
        }

        return path;
    }

    /**
     * Slash-terminated ".parallel_tmp" directory directly under the hosted root, not per vuid.
     */
    public static String getRootDataRubbishPath() {
        return String.format("/data/data/%s/%s/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, ".parallel_tmp");
    }

    /**
     * Same locale rule as the internal root, applied under external storage's
     * Android/data/<hosted> directory.
     */
    public static String getExternalStorageRootDataPath(int vuid) {
        String path;

        if (isExitArabPath(vuid)) {
            path = String.format("%s/Android/data/%s/%s/%d/",
                    Environment.getExternalStorageDirectory(), DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid);
        } else {
            path = String.format(Locale.ENGLISH, "%s/Android/data/%s/%s/%d/",
                    Environment.getExternalStorageDirectory(), DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid);
        }

        return path;
    }

    /**
     * The root already ends in "/", so the package name is appended with no extra separator, for
     * example ".../2/" + "com.example" + "/".
     */
    public static String getExternalStorageRootDataAppPath(int vuid, String obbPackage) {
        return String.format("%s%s/", getExternalStorageRootDataPath(vuid), obbPackage);
    }

    /**
     * Sits directly under the external storage directory, without Android/data or the hosted
     * package name.
     */
    public static String getExternalStorageRootPath(int vuid) {
        String path;
        if (isExitArabPath(vuid)) {
            path = String.format("%s/%s/%d/",
                    Environment.getExternalStorageDirectory(), Configuration.HOST_ROOT_PATH, vuid);
        } else {
            path = String.format(Locale.ENGLISH, "%s/%s/%d/",
                    Environment.getExternalStorageDirectory(), Configuration.HOST_ROOT_PATH, vuid);
        }

        return path;
    }

    /**
     * External counterpart of getRootDataRubbishPath, under Android/data/<hosted>.
     */
    public static String getRootExternalDataRubbishPath() {
        return String.format("%s/Android/data/%s/%s/%s/",
                Environment.getExternalStorageDirectory(), DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, ".parallel_tmp");
    }

    /**
     * A per-vuid ".dasettings" path without a trailing slash, using the same locale rule.
     */
    public static String getSettingsProviderDataPath(int vuid) {
        String path;

        if (isExitArabPath(vuid)) {
            path = String.format("/data/data/%s/%s/%d/%s",
                    DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, ".dasettings");
        } else {
            path = String.format(Locale.ENGLISH, "/data/data/%s/%s/%d/%s",
                    DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, ".dasettings");
        }
        return path;
    }

    /**
     * tmp inserts "/.installtmp" after "app". For example, trailingSlash true and tmp true give
     * "/data/data/<core>/<HOST_ROOT_PATH>/app/.installtmp/".
     */
    public static String getPluginRootPath(boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("/data/data/%s/%s/%s%s/", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, "app", tmp ? "/.installtmp" : "")
                : String.format("/data/data/%s/%s/%s%s", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, "app", tmp ? "/.installtmp" : "");
    }

    public static String getPluginRootPath(boolean trailingSlash) {
        return getPluginRootPath(trailingSlash, false);
    }

    /**
     * The root is always fetched without a trailing slash, so joining with "/" leaves a single
     * separator.
     */
    public static String getPluginPath(String packageName, boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("%s/%s/", getPluginRootPath(false, tmp), packageName)
                : String.format("%s/%s", getPluginRootPath(false, tmp), packageName);
    }

    public static String getPluginPath(String packageName, boolean trailingSlash) {
        return getPluginPath(packageName, trailingSlash, false);
    }

    /**
     * Every plugin's APK copy is named base-1.apk inside its package directory, or inside the
     * temporary install tree when tmp is true.
     */
    public static String getPluginSourcePath(String packageName, boolean tmp) {
        return String.format("%s/%s", getPluginPath(packageName, false, tmp), "base-1.apk");
    }

    public static String getPluginSourcePath(String packageName) {
        return getPluginSourcePath(packageName, false);
    }

    /**
     * Same layout as getPluginRootPath, but under the package named by
     * Configuration.NATIVE_64BIT_HELPER instead of the core package.
     */
    public static String getPlugin64RootPath(boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("/data/data/%s/%s/%s%s/", Configuration.NATIVE_64BIT_HELPER, Configuration.HOST_ROOT_PATH, "app", tmp ? "/.installtmp" : "")
                : String.format("/data/data/%s/%s/%s%s", Configuration.NATIVE_64BIT_HELPER, Configuration.HOST_ROOT_PATH, "app", tmp ? "/.installtmp" : "");
    }

    public static String getPlugin64RootPath(boolean trailingSlash) {
        return getPlugin64RootPath(trailingSlash, false);
    }

    public static String getPlugin64Path(String packageName, boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("%s/%s/", getPlugin64RootPath(false, tmp), packageName)
                : String.format("%s/%s", getPlugin64RootPath(false, tmp), packageName);
    }

    public static String getPlugin64Path(String packageName, boolean trailingSlash) {
        return getPlugin64Path(packageName, trailingSlash, false);
    }

    /**
     * APK path inside the 64-bit helper's plugin directory, with the same base-1.apk name.
     */
    public static String getPlugin64SourcePath(String packageName, boolean tmp) {
        return String.format("%s/%s", getPlugin64Path(packageName, false, tmp), "base-1.apk");
    }

    public static String getPlugin64SourcePath(String packageName) {
        return getPlugin64SourcePath(packageName, false);
    }

    /**
     * The entry name is the literal ".signatrue"; any code that reads or writes this path must use
     * exactly that spelling.
     */
    public static String getPluginSignaturesPath(String packageName, boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("%s/%s/", getPluginPath(packageName, false, tmp), ".signatrue")
                : String.format("%s/%s", getPluginPath(packageName, false, tmp), ".signatrue");
    }

    public static String getPluginSignaturesPath(String packageName, boolean trailingSlash) {
        return getPluginSignaturesPath(packageName, trailingSlash, false);
    }

    /**
     * A "lib" directory inside the plugin's own directory, separate from the shared lib root under
     * the core package.
     */
    public static String getDeprecatedPluginLibraryPath(String packageName, boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("%s/%s/", getPluginPath(packageName, false, tmp), "lib")
                : String.format("%s/%s", getPluginPath(packageName, false, tmp), "lib");
    }

    public static String getDeprecatedPluginLibraryPath(String packageName, boolean trailingSlash) {
        return getDeprecatedPluginLibraryPath(packageName, trailingSlash, false);
    }

    /**
     * The ABI-specific variant, named "lib-<abi>" inside the plugin's directory.
     */
    public static String getDeprecatedPluginLibraryPathForAbi(String packageName, String abi, boolean trailingSlash, boolean tmp) {
        return trailingSlash ? String.format("%s/lib-%s/", getPluginPath(packageName, false, tmp), abi)
                : String.format("%s/lib-%s", getPluginPath(packageName, false, tmp), abi);
    }

    public static String getDeprecatedPluginLibraryPathForAbi(String packageName, String abi, boolean trailingSlash) {
        return getDeprecatedPluginLibraryPathForAbi(packageName, abi, trailingSlash, false);
    }

    /**
     * Installer sessions live in ".session_dir" under the core package.
     */
    public static String getPackageInstallerRootPath(boolean trailingSlash) {
        return trailingSlash ? String.format("/data/data/%s/%s/%s/", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, ".session_dir")
                : String.format("/data/data/%s/%s/%s", DAClient.getCorePackage(), Configuration.HOST_ROOT_PATH, ".session_dir");
    }

    /**
     * The session id is appended in decimal, for example session 7 gives ".../.session_dir/7".
     */
    public static String getPackageInstallerSessionPath(boolean trailingSlash, int sessionId) {
        return trailingSlash ? String.format("%s/%d/", getPackageInstallerRootPath(false), sessionId)
                : String.format("%s/%d", getPackageInstallerRootPath(false), sessionId);
    }

    /**
     * A per-package "plugins" directory under the hosted package.
     */
    public static String getDAPluginRootPath(boolean trailingSlash, String packageName) {
        return trailingSlash ? String.format("/data/data/%s/%s/plugins/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, packageName)
                : String.format("/data/data/%s/%s/plugins/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, packageName);
    }

    /**
     * Mirrors getRootDataPath under /data/user_de/0, the device-encrypted storage of user 0. The
     * locale choice is still decided by whether the /data/data form exists.
     */
    public static String getPackageDePath(int vuid, String packageName, boolean trailingSlash) {
        String path;
        if (trailingSlash) {
            if (isExitArabPath(vuid)) {
                path = String.format("/data/user_de/0/%s/%s/%d/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packageName);
            } else {
                path = String.format(Locale.ENGLISH, "/data/user_de/0/%s/%s/%d/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packageName);
            }
        } else {
            if (isExitArabPath(vuid)) {
                path = String.format("/data/user_de/0/%s/%s/%d/%s", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packageName);
            } else {
                path = String.format(Locale.ENGLISH, "/data/user_de/0/%s/%s/%d/%s", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid, packageName);
            }
        }
        return path;
    }

    public static String getPackageDePath(int vuid, String packageName) {
        return getPackageDePath(vuid, packageName, true);
    }

    /**
     * The user_de counterpart of the ".parallel_tmp" directory.
     */
    public static String getPackageDeRubbishPath() {
        return String.format("/data/user_de/0/%s/%s/%s/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, ".parallel_tmp");
    }

    /**
     * Formats the same per-vuid root with the default locale and with Locale.ENGLISH. If both
     * strings match, it returns false without touching the disk. Otherwise it returns true only
     * when the default-locale directory already exists. Every path helper that calls it therefore
     * keeps using a directory created earlier with default-locale digits.
     */
    public static boolean isExitArabPath(int vuid) {
        String pathLeft = String.format("/data/data/%s/%s/%d/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid);
        String pathRight = String.format(Locale.ENGLISH, "/data/data/%s/%s/%d/", DAClient.getHostedPackage(), Configuration.HOST_ROOT_PATH, vuid);
        if (TextUtils.equals(pathLeft, pathRight)) {
            return false;
        }
        File f = new File(pathLeft);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Catches any Exception, not only RemoteException, and returns -1 in that case.
     */
    public int installGMSPkg() {
        int nRet = -1;
        try {
            nRet = mDAPackageManager.installGMSPkg();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    /**
     * Asks the remote for the capabilities of the given vuid and package; returns null on failure.
     * The answer is not stored, so the static fix helpers see it only after setCapabilities.
     */
    public DACapabilities getCapabilities(int vuid, String packageName, String corePackage) {
        DACapabilities result = null;

        try {
            result = mDAPackageManager.getCapabilities(vuid, packageName, corePackage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }
}
