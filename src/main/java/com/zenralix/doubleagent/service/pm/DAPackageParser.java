/*
 * Wraps a parsed APK, reaching the platform's hidden package parser objects through reflection
 * accessors for the fields of Package, Component and the info-holding classes. parsePackage picks
 * a subclass by API level and records the host's gids once per process. The base constructor
 * stores the path and calls init, which reads the package name and then fills per-kind maps of raw
 * components, generated info objects and intent filters. All info objects pass through
 * updateProcessName, which gives every application and component a process name. mPackage must
 * already be set by the time getPackageName runs. Because subclass field initialisers run only
 * after the base constructor returns, a subclass can set it only in code that runs before init
 * reads it, such as an overridden init.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenralix.doubleagent.config.LBEUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DAPackageParser {
    /**
     * Bit flags tested in parsePackageDetail. LOAD_SIGNATURE triggers collectCertificates and
     * LOAD_DETAIL fills the component caches; LOAD_ALL is 3 and does both.
     */
    public static final int LOAD_DETAIL = 0x0001;
    public static final int LOAD_SIGNATURE = 0x0002;
    public static final int LOAD_ALL = LOAD_DETAIL | LOAD_SIGNATURE;
    /**
     * Parse flags are handed unchanged to the subclass constructors; this class itself uses only
     * PARSE_MUST_BE_APK, as the default.
     */
    public static final int PARSE_IS_SYSTEM = 0x00000001;
    public static final int PARSE_CHATTY = 0x00000002;
    public static final int PARSE_MUST_BE_APK = 0x00000004;
    public static final int PARSE_IGNORE_PROCESSES = 0x00000008;
    public static final int PARSE_FORWARD_LOCK = 0x00000010;
    public static final int PARSE_ON_SDCARD = 0x00000020;
    public static final int PARSE_IS_SYSTEM_DIR = 0x00000040;
    public static final int PARSE_IS_PRIVILEGED = 0x00000080;
    public static final int PARSE_COLLECT_CERTIFICATES = 0x00000100;
    public static final int PARSE_TRUSTED_OVERLAY = 0x00000200;

    /**
     * Values for packageState, which is set through updatePackageState and read back through
     * getPackageState.
     */
    public static final int USE_PLUGIN = 0;
    public static final int USE_HOST = 1;
    public static final int USE_LOCK = 2;
    public static final int mLoadFlags = 0;

    protected File mApkFile;
    protected String mPackageName;
    /**
     * Opaque platform objects; mPackage is the receiver for every reflection getter below, and
     * mParser is only returned by testGetParser.
     */
    protected Object mParser;
    protected Object mPackage;

    protected int packageState = USE_PLUGIN;
    /**
     * Static, so it is shared by every parser in the process. isInitGids becomes true even when
     * the lookup fails, so a failed lookup is not retried. A call with a null Context leaves it
     * false, so a later call that has a Context still tries.
     */
    protected static int[] hostGids;
    protected static boolean isInitGids = false;

    protected DAPackageParser(String apkPath, int loadFlags, int parseFlags) {
        mApkFile = new File(apkPath);
        init(loadFlags, parseFlags);
    }

    /**
     * The package name must be read first, because parsePackageDetail builds every ComponentName
     * from mPackageName.
     */
    protected void init(int loadFlags, int parseFlags) {
        mPackageName = getPackageName();
        parsePackageDetail(loadFlags);
    }

    public static DAPackageParser parsePackage(Context ctx, String apkPath, int loadFlags) {
        return parsePackage(ctx, apkPath, loadFlags, PARSE_MUST_BE_APK);
    }

    /**
     * The checks run from the highest API level down and each tests only a lower bound. SDK 30,
     * for example, fails >= 33 and takes the Nougat branch. Below 14 no branch matches and null is
     * returned. On 21, if the Lollipop parser throws, the Lollipop22 parser is used instead.
     */
    public static DAPackageParser parsePackage(Context ctx, String apkPath, int loadFlags, int ParseFlags) {
        if (!isInitGids && ctx != null) {
            try {
                hostGids = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).gids;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            isInitGids = true;
        }
        DAPackageParser parser = null;
        if (Build.VERSION.SDK_INT >= 33) {
            parser = new DAPackageParserTiramisu(apkPath, loadFlags, ParseFlags);
        } else if (Build.VERSION.SDK_INT >= 24) {
            parser = new DAPackageParserNougat(apkPath, loadFlags, ParseFlags);
        } else if (Build.VERSION.SDK_INT >= 23) {
            parser = new DAPackageParserMarshmallow(apkPath, loadFlags, ParseFlags);
        } else if (Build.VERSION.SDK_INT >= 22) {
            parser = new DAPackageParserLollipop22(apkPath, loadFlags, ParseFlags);
        } else if (Build.VERSION.SDK_INT >= 21) {
            try {
                parser = new DAPackageParserLollipop(apkPath, loadFlags, ParseFlags);
            } catch (Exception ee) {
                parser = new DAPackageParserLollipop22(apkPath, loadFlags, ParseFlags);
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            parser = new DAPackageParserJellyBean17(apkPath, loadFlags, ParseFlags);
        } else if (Build.VERSION.SDK_INT >= 16) {
            parser = new DAPackageParserJellyBean(apkPath, loadFlags, ParseFlags);
        } else if (Build.VERSION.SDK_INT >= 14) {
            parser = new DAPackageParserIce(apkPath, loadFlags, ParseFlags);
        }
        return parser;
    }

    public File getApkFile() {
        return mApkFile;
    }

    protected void parsePackageDetail(int loadFlags) {
        // Certificates are collected before the component details when both flags are set.
        if ((loadFlags & LOAD_SIGNATURE) != 0) {
            collectCertificates(0);
        }
        if ((loadFlags & LOAD_DETAIL) != 0) {

            // For each activity this stores the raw object, an ActivityInfo with a process name,
            // and a copy of its intent filters. new ArrayList needs a non-null filter list.
            for (Object activity : getActivities()) {
                ComponentName component = new ComponentName(mPackageName, getComponentClassName(activity));
                synchronized (mActivities) {
                    mActivities.put(component, activity);
                }
                synchronized (mActivityInfoCache) {
                    ActivityInfo activityInfo = generateActivityInfo(activity, 0);
                    // updateProcessName only replaces null, so this also covers an empty process
                    // name.
                    if (TextUtils.isEmpty(activityInfo.processName)) {
                        activityInfo.processName = activityInfo.packageName;
                    }
                    mActivityInfoCache.put(component, activityInfo);
                }
                List<IntentFilter> intentFilters = getIntentFilterFromComponent(activity);
                synchronized (mActivityIntentFilterCache) {
                    // A TreeMap put on an existing key keeps the old key object; removing first
                    // makes the stored key the new ComponentName.
                    mActivityIntentFilterCache.remove(component);
                    mActivityIntentFilterCache.put(component, new ArrayList<IntentFilter>(intentFilters));
                }
            }

            // Same three steps as for activities, with receiver info built by
            // generateReceiverInfo.
            for (Object receiver : getReceivers()) {
                ComponentName component = new ComponentName(mPackageName, getComponentClassName(receiver));
                synchronized (mReceivers) {
                    mReceivers.put(component, receiver);
                }
                synchronized (mReceiversInfoCache) {
                    ActivityInfo activityInfo = generateReceiverInfo(receiver, 0);
                    if (TextUtils.isEmpty(activityInfo.processName)) {
                        activityInfo.processName = activityInfo.packageName;
                    }
                    mReceiversInfoCache.put(component, activityInfo);
                }
                List<IntentFilter> intentFilters = getIntentFilterFromComponent(receiver);
                synchronized (mReceiverIntentFilterCache) {
                    mReceiverIntentFilterCache.remove(component);
                    mReceiverIntentFilterCache.put(component, new ArrayList<IntentFilter>(intentFilters));
                }
            }

            // Same three steps for services.
            for (Object serivice : getServices()) {
                ComponentName component = new ComponentName(mPackageName, getComponentClassName(serivice));
                synchronized (mServices) {
                    mServices.put(component, serivice);
                }
                synchronized (mServiceInfoCache) {
                    ServiceInfo activityInfo = generateServiceInfo(serivice, 0);
                    if (TextUtils.isEmpty(activityInfo.processName)) {
                        activityInfo.processName = activityInfo.packageName;
                    }
                    mServiceInfoCache.put(component, activityInfo);
                }
                List<IntentFilter> intentFilters = getIntentFilterFromComponent(serivice);
                synchronized (mServiceIntentFilterCache) {
                    mServiceIntentFilterCache.remove(component);
                    mServiceIntentFilterCache.put(component, new ArrayList<IntentFilter>(intentFilters));
                }
            }

            // Same three steps for providers.
            for (Object provider : getProviders()) {
                ComponentName component = new ComponentName(mPackageName, getComponentClassName(provider));
                synchronized (mProviders) {
                    mProviders.put(component, provider);
                }
                synchronized (mProviderInfoCache) {
                    ProviderInfo activityInfo = generateProviderInfo(provider, 0);
                    if (TextUtils.isEmpty(activityInfo.processName)) {
                        activityInfo.processName = activityInfo.packageName;
                    }
                    mProviderInfoCache.put(component, activityInfo);
                }
                List<IntentFilter> intentFilters = getIntentFilterFromComponent(provider);
                synchronized (mProviderIntentFilterCache) {
                    mProviderIntentFilterCache.remove(component);
                    mProviderIntentFilterCache.put(component, new ArrayList<IntentFilter>(intentFilters));
                }
            }

            // Permissions and groups are keyed by name in plain HashMaps without locking; a
            // duplicate name keeps the last entry.
            for (Object permission : getPermissions()) {
                PermissionInfo permissionInfo = getPermissionInfo(permission);
                mPermissions.put(permissionInfo.name, permissionInfo);
            }
            for (Object permissionGroup : getPermissionGroups()) {
                PermissionGroupInfo permissionGroupInfo = getPermissionGroupInfo(permissionGroup);
                mPermissionGroups.put(permissionGroupInfo.name, permissionGroupInfo);
            }
        }
    }

    /**
     * Subclasses fill in signatures; parsePackageDetail always passes 0 as flags.
     */
    public abstract void collectCertificates(int flags);

    /**
     * Component lookups return null for a name that was not parsed, including every name when
     * LOAD_DETAIL was not set.
     */
    public Object getActivityFromComponent(ComponentName component) {
        synchronized (mActivities) {
            return mActivities.get(component);
        }
    }

    public Object getReceiverFromComponent(ComponentName component) {
        synchronized (mReceivers) {
            return mReceivers.get(component);
        }
    }

    public Object getServiceFromComponent(ComponentName component) {
        synchronized (mServices) {
            return mServices.get(component);
        }
    }

    public Object getProviderFromComponent(ComponentName component) {
        synchronized (mProviders) {
            return mProviders.get(component);
        }
    }

    /**
     * The list is new, but its elements are the cached info objects themselves, so changing an
     * element changes the cache. Order follows ComponentNameComparator.
     */
    public List<ActivityInfo> getActivityInfosCache() {
        // Do copy
        return new ArrayList<>(mActivityInfoCache.values());
    }

    public List<ActivityInfo> getReceiverInfosCache() {
        // Do copy
        return new ArrayList<>(mReceiversInfoCache.values());
    }

    public List<ServiceInfo> getServiceInfosCache() {
        // Do copy
        return new ArrayList<>(mServiceInfoCache.values());
    }

    public List<ProviderInfo> getProviderInfosCache() {
        // Do copy
        return new ArrayList<>(mProviderInfoCache.values());
    }

    /**
     * Returns the cached list itself rather than a copy, or null for an unknown component.
     */
    public List<IntentFilter> getActivityIntentFiltersFromCache(ComponentName component) {
        synchronized (mActivityIntentFilterCache) {
            return mActivityIntentFilterCache.get(component);
        }
    }

    public List<IntentFilter> getReceiverIntentFiltersFromCache(ComponentName component) {
        synchronized (mReceiverIntentFilterCache) {
            return mReceiverIntentFilterCache.get(component);
        }
    }

    public List<IntentFilter> getSeriviceIntentFiltersFromCache(ComponentName component) {
        synchronized (mServiceIntentFilterCache) {
            return mServiceIntentFilterCache.get(component);
        }
    }

    public List<IntentFilter> getProviderIntentFiltersFromCache(ComponentName component) {
        synchronized (mProviderIntentFilterCache) {
            return mProviderIntentFilterCache.get(component);
        }
    }

    /**
     * Returns the live map, so a caller's changes alter this parser's cache.
     */
    public Map<String, PermissionInfo> getPermissionsFromCache() {
        return mPermissions;
    }

    public Map<String, PermissionGroupInfo> getPermissionGroupsFromCache() {
        return mPermissionGroups;
    }

    public void updatePackageState(int packageState) {
        this.packageState = packageState;
    }

    public int getPackageState() {
        return packageState;
    }

    /**
     * These getters read fields of mPackage by reflection on every call and cache nothing.
     */
    public List getActivities() {
        return PackageParser.Package.activities.get(mPackage);
    }

    public List getReceivers() {
        return PackageParser.Package.receivers.get(mPackage);
    }

    public List getServices() {
        return PackageParser.Package.services.get(mPackage);
    }

    public List getProviders() {
        return PackageParser.Package.providers.get(mPackage);
    }

    public String getPackageName() {
        return PackageParser.Package.packageName.get(mPackage);
    }

    public List getPermissions() {
        return PackageParser.Package.permissions.get(mPackage);
    }

    public List getPermissionGroups() {
        return PackageParser.Package.permissionGroups.get(mPackage);
    }

    /**
     * Takes one of the component objects from the lists above.
     */
    public String getComponentClassName(Object component) {
        return PackageParser.Component.className.get(component);
    }

    public List<IntentFilter> getIntentFilterFromComponent(Object component) {
        return PackageParser.Component.intents.get(component);
    }

    public int getVerisonCode() {
        return PackageParser.Package.mVersionCode.get(mPackage);
    }

    public String getShareUserId() {
        return PackageParser.Package.mSharedUserId.get(mPackage);
    }

    public List<String> getRequestedPermissions() {
        return PackageParser.Package.requestedPermissions.get(mPackage);
    }

    public List<String> getProtectedBroadcasts() {
        return PackageParser.Package.protectedBroadcasts.get(mPackage);
    }

    public Bundle getAppMetaData() {
        return PackageParser.Package.mAppMetaData.get(mPackage);
    }

    protected abstract PackageInfo generatePackageInfoInner(int flags);

    protected abstract ApplicationInfo generateApplicationInfoInner(int flags);

    protected abstract ActivityInfo generateActivityInfoInner(Object parser, int flags);

    protected abstract ActivityInfo generateReceiverInfoInner(Object parser, int flag);

    protected abstract ServiceInfo generateServiceInfoInner(Object parser, int flag);

    protected abstract ProviderInfo generateProviderInfoInner(Object parser, int flag);

    /**
     * Reads the platform info object of the component and updates its process names in place, so
     * the platform object itself is changed.
     */
    public static ActivityInfo getActivityInfo(Object activity) {
        return updateProcessName((ActivityInfo) PackageParser.Activity.info.get(activity));
    }

    public static ProviderInfo getProviderInfo(Object provider) {
        return updateProcessName((ProviderInfo) PackageParser.Provider.info.get(provider));
    }

    public static ServiceInfo getServiceInfo(Object service) {
        return updateProcessName((ServiceInfo) PackageParser.Service.info.get(service));
    }

    /**
     * Returns null when the list is null or empty; otherwise it drops null entries and trims the
     * array. For example, [f1, null, f2] fills a size-3 array up to j = 2 and is cut to [f1, f2].
     * A list holding only nulls gives an empty array, not null.
     */
    public static IntentFilter[] getComponentIntentFilters(Object component) {
        List<IntentFilter> intentFilters = PackageParser.Component.intents.get(component);
        int size = intentFilters != null ? intentFilters.size() : 0;

        IntentFilter[] intentFiltersArray = size != 0 ? new IntentFilter[size] : null;

        int j = 0;
        if (size != 0) {
            // Skip null entries
            for (IntentFilter f : intentFilters) {
                if (f != null) {
                    intentFiltersArray[j] = f;
                    j++;
                }
            }
            intentFiltersArray = Arrays.copyOfRange(intentFiltersArray, 0, j);
        }

        return intentFiltersArray;
    }

    public static PermissionInfo getPermissionInfo(Object permission) {
        return PackageParser.Permission.info.get(permission);
    }

    public static PermissionGroupInfo getPermissionGroupInfo(Object permissionGroup) {
        return PackageParser.PermissionGroup.info.get(permissionGroup);
    }

    /**
     * Writes the signatures straight into mPackage.
     */
    public void setSignature(Signature[] sig) {
        PackageParser.Package.mSignatures.set(mPackage, sig);
    }

    /**
     * These final wrappers route every subclass result through updateProcessName. Only
     * generatePackageInfo tolerates a null result; the others need a non-null info object from the
     * Inner method.
     */
    public final PackageInfo generatePackageInfo(int flags) {
        PackageInfo packageInfo = generatePackageInfoInner(flags);
        if (packageInfo != null &&
                packageInfo.applicationInfo != null) {
            updateProcessName(packageInfo.applicationInfo);
        }
        return packageInfo;
    }

    public final ApplicationInfo generateApplicationInfo(int flags) {
        return updateProcessName(generateApplicationInfoInner(flags));
    }

    public final ActivityInfo generateActivityInfo(Object activity, int flags) {
        return updateProcessName(generateActivityInfoInner(activity, flags));
    }

    public final ActivityInfo generateReceiverInfo(Object activity, int flags) {
        return updateProcessName(generateReceiverInfoInner(activity, flags));
    }

    public final ServiceInfo generateServiceInfo(Object service, int flags) {
        return updateProcessName(generateServiceInfoInner(service, flags));
    }

    public final ProviderInfo generateProviderInfo(Object provider, int flags) {
        return updateProcessName(generateProviderInfoInner(provider, flags));
    }

    /**
     * Resolves the application's process first, then the component's. A null component process
     * inherits the already-resolved application process, while a non-null one goes through
     * LBEUtils.getProcessName with the package name. For example, with both names null in package
     * "p", both become "p". The object is changed in place and returned.
     */
    private static <T extends ComponentInfo> T updateProcessName(T componentInfo) {
        if (componentInfo.applicationInfo.processName == null) {
            componentInfo.applicationInfo.processName = componentInfo.applicationInfo.packageName;
        } else {
            componentInfo.applicationInfo.processName = LBEUtils.getProcessName(componentInfo.applicationInfo.processName, componentInfo.applicationInfo.packageName);
        }

        if (componentInfo.processName == null) {
            componentInfo.processName = componentInfo.applicationInfo.processName;
        } else {
            componentInfo.processName = LBEUtils.getProcessName(componentInfo.processName, componentInfo.packageName);
        }

        return componentInfo;
    }

    /**
     * Same rule for an ApplicationInfo alone.
     */
    private static <T extends ApplicationInfo> T updateProcessName(T appInfo) {
        if (appInfo.processName == null) {
            appInfo.processName = appInfo.packageName;
        } else {
            appInfo.processName = LBEUtils.getProcessName(appInfo.processName, appInfo.packageName);
        }
        return appInfo;
    }

    /**
     * Raw platform component objects keyed by ComponentName; each map is guarded by locking on the
     * map itself.
     */
    private final Map<ComponentName, Object> mActivities = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());
    private final Map<ComponentName, Object> mProviders = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());
    private final Map<ComponentName, Object> mServices = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());
    private final Map<ComponentName, Object> mReceivers = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());

    /**
     * Per-component copies of the intent filter lists, made in parsePackageDetail.
     */
    private final Map<ComponentName, List<IntentFilter>> mActivityIntentFilterCache = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());
    private final Map<ComponentName, List<IntentFilter>> mServiceIntentFilterCache = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());
    private final Map<ComponentName, List<IntentFilter>> mProviderIntentFilterCache = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());
    private final Map<ComponentName, List<IntentFilter>> mReceiverIntentFilterCache = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());

    /**
     * Info objects generated once per component, with process names already filled in.
     */
    private final Map<ComponentName, ActivityInfo> mActivityInfoCache = new TreeMap<ComponentName, ActivityInfo>(
            new ComponentNameComparator());
    private final Map<ComponentName, ServiceInfo> mServiceInfoCache = new TreeMap<ComponentName, ServiceInfo>(
            new ComponentNameComparator());
    private final Map<ComponentName, ProviderInfo> mProviderInfoCache = new TreeMap<ComponentName, ProviderInfo>(
            new ComponentNameComparator());
    private final Map<ComponentName, ActivityInfo> mReceiversInfoCache = new TreeMap<ComponentName, ActivityInfo>(
            new ComponentNameComparator());

    private final Map<String, PermissionInfo> mPermissions = new HashMap<String, PermissionInfo>();
    private final Map<String, PermissionGroupInfo> mPermissionGroups = new HashMap<String, PermissionGroupInfo>();


    /**
     * Orders nulls before non-null names and returns 0 when both package and short class name
     * match. Otherwise it falls back to ComponentName.compareTo. For example, in package "p",
     * class names "p.A" and ".A" both shorten to ".A" and map to the same key.
     */
    public static class ComponentNameComparator implements Comparator<ComponentName> {

        @Override
        public int compare(ComponentName lhs, ComponentName rhs) {
            int ret = 0;
            if (lhs == null && rhs == null) {
            } else if (lhs != null && rhs == null) {
                ret = 1;
            } else if (lhs == null) {
                ret = -1;
            } else if (!TextUtils.equals(lhs.getPackageName(), rhs.getPackageName())
                    || !TextUtils.equals(lhs.getShortClassName(), rhs.getShortClassName())
                    ) {
                ret = lhs.compareTo(rhs);
            }
            return ret;
        }
    }

    /**
     * Exposes the raw parser object; the base class never reads mParser itself.
     */
    public Object testGetParser() {
        return mParser;
    }

    public Object testGetPackage() {
        return mPackage;
    }

}
