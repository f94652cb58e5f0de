package com.zenralix.doubleagent.service;

import Reflection.android.content.pm.ApplicationInfoL;
import Reflection.com.android.internal.util.XmlUtils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.system.Os;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.client.DACapabilities;
import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.client.MachineUtils;
import com.zenralix.doubleagent.client.Vdex2DexUtils;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.doubleagent.service.arm64.DAARM64Helper;
import com.zenralix.doubleagent.service.packageinstaller.DAPackageInstallerObserver;
import com.zenralix.doubleagent.service.packageinstaller.DAPackageInstallerService;
import com.zenralix.doubleagent.service.packageinstaller.PackageHelper;
import com.zenralix.doubleagent.service.packageinstaller.PackageInstallInfo;
import com.zenralix.doubleagent.service.parser.DAPackageParserCache;
import com.zenralix.doubleagent.service.parser.DAPackageParserCacheManager;
import com.zenralix.doubleagent.service.parser.DAReceiverInfoCache;
import com.zenralix.doubleagent.service.parser.oat.OatFile;
import com.zenralix.doubleagent.service.pm.DAPackageParser;
import com.zenralix.doubleagent.utility.IScanObserver;
import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.mdremote.common.IPackageCacheInfoCallback;

import dalvik.system.DexFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DAPackageManager extends IDAPackageManager.Stub {
    /**
     * Modes for clearUserData: delete now, delete on a new thread, or leave for cleanRubbishDir at
     * the next start.
     */
    private static final int CLEAR_SYNC = 0;
    private static final int CLEAR_ASYNC = 1;
    private static final int CLEAR_POSTPONE = 2;
    /**
     * MESSAGE_SAVE and MESSGAE_WAKEUP_APPS go to mHandler; MSG_UPDATE_SHARE_COMPONENT reuses value
     * 1 but goes only to the background handler, so the two never meet.
     */
    private static final int MESSAGE_SAVE = 0;
    private static final int MESSGAE_WAKEUP_APPS = 1;
    private static final int MSG_UPDATE_SHARE_COMPONENT = 1;
    /**
     * Milliseconds. Changes made within this window are written together in one save.
     */
    private static final int SAVE_INTERVAL = 5000;
    private static final int MSG_START_INSTALL_PLUGIN_BY_MARKET = 2;
    private static final int MSG_INSTALLING_PLUGIN_BY_MARKET = 3;
    private static final int MSG_INSTALL_PLUGIN_BY_MARKET_RESULT = 4;
    private static final int MSG_GET_PACKAGE_SIZE = 5;
    private static final int PACKAGE_ADD = 0;
    private static final int PACKAGE_REMOVE = 1;
    private static final int PACKAGE_REPLACE = 2;
    public static final int SUCCEED = 0;
    public static final int UID_NOT_FOUND = -1;
    public static final int PACKAGE_NOT_FOUND = -3;
    public static final int PACKAGE_ALREADY_INSTALLED = -2;
    public static final int PACKAGE_FORBIDDEN = -4;
    public static final int PACKAGE_PLUGIN_INVALID_PATH = -5;
    public static final int PACKAGE_PLUGIN_PERMISSION_DENIED = -6;
    public static final int PACKAGE_PLUGIN_ALREADY_EXISTED = -7;
    public static final int PACKAGE_PLUGIN_IO_ERROR = -8;
    public static final int PACKAGE_PLUGIN_INVALID_APK = -9;
    public static final int PACKAGE_PLUGIN_SAVE_SIG_ERR = -10;
    public static final int PACKAGE_PLUGIN_SIG_INVALID = -11;
    public static final int PACKAGE_PLUGIN_DEXOPT_ERR = -12;
    public static final int PACKAGE_PLUGIN_OS_ALREADY_INSTALL = -13;
    public static final int PACKAGE_PLUGIN_EXTRACT_NATIVE_ERR = -14;
    public static final int PACKAGE_PLUGIN_OVERRIDE_VERSION_LOWER = -15;
    public static final int PACKAGE_PLUGIN_OVERRIDE_SIG_NOT_MATCH = -16;
    public static final int PACKAGE_PLUGIN_USER_ABORT = -17;
    public static final int PACKAGE_PLUGIN_FAILED_INTERNAL_ERROR = -18;

    public static final int SORT_TYPE_NONE = 0;
    public static final int SORT_TYPE_AESC = 1;
    public static final int SORT_TYPE_DESC = 2;


    public static final int FLAG_REPLACE_INSTALL = 0x0001;
    public static final int FLAG_MOVE_SRC_APK = 0x0002;
    public static final int FLAG_OVERRIDE_SYSTEM = 0x0004;

    /**
     * Written first in packages.ini. Raising it makes loadPackageConfig rewrite older files, and
     * parsePackagesLocked compares against specific older values.
     */
    public static final int USER_CONFIG_VERSION = 14;

    /**
     * The migration code below uses these values as bare numbers: 1 NEED, 3 32BIT_DOING, 5
     * 32BIT_DONE, 17 64BIT_DONE, 33 ALL_DONE, -2 ERROR.
     */
    public static final int STATUS_MIGRATE_ERROR = -2;
    public static final int STATUS_MIGRATE_NO_NEED = 0;
    public static final int STATUS_MIGRATE_NEED = 1;
    public static final int STATUS_MIGRATE_32BIT_DOING = 3;
    public static final int STATUS_MIGRATE_32BIT_DONE = 5;
    public static final int STATUS_MIGRATE_64BIT_DOING = 9;
    public static final int STATUS_MIGRATE_64BIT_DONE = 17;
    public static final int STATUS_MIGRATE_ALL_DONE = 33;

    public static final String KEY_NEED_MIGRATE_PACKAGE = "needMigrateDataPackage";
    public static final String MIGRATE_MIDDLE_DIR = "migrateDir";
    public static final String MIGRATE_PACKAGE_CONFIG = "migrate_packages.ini";

    /**
     * Starts at 1 and is bumped by every scheduleSave; callers pass back the last value they saw
     * to skip an unchanged list.
     */
    private int mVersion;
    private SparseArray<Map<String, DAPackage>> mPackages;
    private SparseArray<DAUser> mUsers;
    private Set<String> mInterestedBroadcasts;
    private PackageManagerEx mPackageManager;
    private Context mContext;
    private Handler mHandler;
    private BackgroundHandler mBackgroudHanlder;
    private DAActivityManager mActivityManager;
    private DAAppLaunchInfo mDAAppLaunchInfo;
    private Map<String, DADexOverride> mDexOverrides;
    private List<DAPackageObserver> mPackageObservers;
    private List<DAUserObserver> mUserObservers;
    private DAPackageInstallerService mDAPackageInstallerService;
    private PluginPackageManagerService mPluginPackageManagerService;
    private DAPackageParserCacheManager mDAPackageParserCacheManager;

    private static final String PACKAGE_CONFIG = "packages.ini";

    /**
     * A fourth broadcast type, used only with broadcastPluginPackage and handled by
     * onPluginAutoUpgradeSystemPackage.
     */
    private static final int PACKAGE_PLUGIN_UPGRADE_PHONE_APP = 3;
    private ResultReceiver uiReceiver;


    public static final String EXTRA_PACKAGE_NAME = "packageName";

    /**
     * Uses the sign of the long difference, so large gaps are never truncated as an int cast would
     * truncate them.
     */
    private Comparator<DAPackage> aesc = new Comparator<DAPackage>() {
        @Override
        public int compare(DAPackage dapack1, DAPackage dapack2) {
            long dt = dapack1.installTime - dapack2.installTime;
            return dt > 0 ? 1 : (dt == 0 ? 0 : -1);
        }
    };

    private Comparator<DAPackage> desc = new Comparator<DAPackage>() {
        @Override
        public int compare(DAPackage dapack1, DAPackage dapack2) {
            long dt = dapack1.installTime - dapack2.installTime;
            return dt > 0 ? -1 : (dt == 0 ? 0 : 1);
        }
    };
    /**
     * Internal reaction to package events. It is called on the background thread, because every
     * broadcast method posts to it.
     */
    private DAPackageObserver mDAPackageObserver = new DAPackageObserver() {
        @Override
        public void onVirtualPackageAdded(int vuid, String packageName) {
            mActivityManager.handlePackageUpdate(vuid, packageName);
        }

        @Override
        public void onVirtualPackageRemoved(int vuid, String packageName) {
            mActivityManager.handlePackageUpdate(vuid, packageName);
        }

        @Override
        public void onSystemPackageAdded(String packageName) {
            updatePackageInfoChanged(packageName, false);
            mDAPackageParserCacheManager.onSystemPackageChanged(packageName);
            onPhoneAppUpdate(packageName);
            // When the comparison reports -1, the plugin copies are replaced by clones of the host
            // app.
            if (mPluginPackageManagerService.isPluginPackage(packageName) && !mPluginPackageManagerService.isPhantomPackage(packageName)
                    && mPluginPackageManagerService.compareInstallPackageVersionCode(packageName, true) == -1) {
                reInstallHostPackage(false);
            }
        }

        @Override
        public void onSystemPackageRemoved(String packageName) {
            mPluginPackageManagerService.onPhoneAppUninstalled(packageName);
            mPackageManager.updatePackageInfoRemoved(packageName, false);

            // A callback whose process has died is dropped from the set; any other remote error is
            // only printed.
            Iterator<IPackageCacheInfoCallback> iterator = mPackageCacheInfoCallbacks.iterator();
            synchronized (mPackageCacheInfoCallbacks){
                while (iterator.hasNext()){
                    IPackageCacheInfoCallback packageCacheInfoCallback = iterator.next();
                    try {
                        packageCacheInfoCallback.onPackageRemoved(packageName,false);
                    }catch (DeadObjectException e){
                        iterator.remove();
                    }catch (RemoteException e){
                        e.printStackTrace();
                    }
                }
            }

            mDAPackageParserCacheManager.onSystemPackageChanged(packageName);
            if (!mPluginPackageManagerService.isPluginPackage(packageName) && !mPluginPackageManagerService.isPhantomPackage(packageName)) {
                // Clones that rely on the host install cannot outlive it; plugins and phantoms
                // carry their own APK and stay.
                for (Integer vuid : getPackageUids(packageName)) {
                    uninstallPackage(vuid, packageName);
                }
            }
        }

        @Override
        public void onSystemPackageReplaced(String packageName) {
            updatePackageInfoChanged(packageName, false);
            mDAPackageParserCacheManager.onSystemPackageChanged(packageName);
            onPhoneAppUpdate(packageName);

            // Running copies are stopped in every user so they reload the new code;
            // handlePackageUpdate runs once for all users, and only if some user had the package.
            if (!mPluginPackageManagerService.isPhantomPackage(packageName)) {
                if (mPluginPackageManagerService.isPluginPackage(packageName)
                        && mPluginPackageManagerService.compareInstallPackageVersionCode(packageName, true) == -1) {
                    reInstallHostPackage(true);
                }
                List<Integer> packageUidList = getPackageUids(packageName);
                for (Integer vuid : packageUidList) {
                    mActivityManager.forceStopPackage(vuid, packageName);
                }
                if (packageUidList.size() > 0) {
                    mActivityManager.handlePackageUpdate(-1, packageName);
                }
            }
        }

        @Override
        public void onPluginPackageAdded(int vuid, String packageName, boolean isFirstAdded) {
            if (isFirstAdded) {
                updatePackageInfoChanged(packageName, true);
                mDAPackageParserCacheManager.onPluginPackageChanged(packageName);
            }
            mActivityManager.handlePackageUpdate(vuid, packageName);
            broadcastPackageActionToApp(vuid, true, packageName, false);
        }

        @Override
        public void onPluginPackageRemoved(int vuid, String packageName, boolean isLastRemoved) {
            // Package-cache callbacks hear of the removal only when no user still holds the
            // plugin.
            if (isLastRemoved) {
                Iterator<IPackageCacheInfoCallback> iterator = mPackageCacheInfoCallbacks.iterator();
                synchronized (mPackageCacheInfoCallbacks){
                    while (iterator.hasNext()){
                        IPackageCacheInfoCallback packageCacheInfoCallback = iterator.next();
                        try {
                            packageCacheInfoCallback.onPackageRemoved(packageName,true);
                        }catch (DeadObjectException e){
                            iterator.remove();
                        }catch (RemoteException e){
                            e.printStackTrace();
                        }
                    }
                }

                mPackageManager.updatePackageInfoRemoved(packageName, true);
                mDAPackageParserCacheManager.onPluginPackageChanged(packageName);
            }
            mActivityManager.handlePackageUpdate(vuid, packageName);

            boolean hasPhoneApp = false;
            try {
                //noinspection deprecation
                ApplicationInfo phoneAppInfo = new PackageManagerEx(mContext).getPhoneApplicationInfo(packageName, 0);
                hasPhoneApp = phoneAppInfo != null;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // When the host still has the app, the removal is followed by an add marked as
            // replacing.
            broadcastPackageActionToApp(vuid, false, packageName, hasPhoneApp);
            if (hasPhoneApp) {
                broadcastPackageActionToApp(vuid, true, packageName, true);
            }
        }

        @Override
        public void onPluginPackageReplaced(String packageName) {
            updatePackageInfoChanged(packageName, true);
            mDAPackageParserCacheManager.onPluginPackageChanged(packageName);
            mActivityManager.handlePackageUpdate(-1, packageName);
        }


        @Override
        public void onPluginAutoUpgradeSystemPackage(String packageName, boolean needUpdateSystemDex) {
            Iterator<IPackageCacheInfoCallback> iterator = mPackageCacheInfoCallbacks.iterator();
            synchronized (mPackageCacheInfoCallbacks){
                while (iterator.hasNext()){
                    IPackageCacheInfoCallback packageCacheInfoCallback = iterator.next();
                    try {
                        packageCacheInfoCallback.onPackageRemoved(packageName,true);
                    }catch (DeadObjectException e){
                        iterator.remove();
                    }catch (RemoteException e){
                        e.printStackTrace();
                    }
                }
            }

            mPackageManager.updatePackageInfoRemoved(packageName, true);
            mDAPackageParserCacheManager.onPluginPackageChanged(packageName);
            mActivityManager.handlePackageUpdate(-1, packageName);
        }
    };

    private Set<IPackageCacheInfoCallback> mPackageCacheInfoCallbacks = new HashSet<>();

    /**
     * Construction order matters. migratePackage is created before parsePackagesLocked and
     * cleanRubbishDir, because clearUserData reads it. parsePackagesLocked fills mUsers and
     * mPackages, and linkLibraries, cleanRubbishDir and writeMacAddress all iterate those two maps
     * afterwards. The package observer is registered only after the initial load, so loading
     * raises no observer callbacks.
     */
    public DAPackageManager(Context context, DAActivityManager am, boolean scanPlugins) {
        mContext = context;
        mActivityManager = am;
        mPackageManager = new PackageManagerEx(mContext);
        // Runs on the main looper. removeMessages after handling drops duplicates queued while the
        // save or wake-up ran.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_SAVE:
                        savePackageConfig();
                        removeMessages(MESSAGE_SAVE);
                        break;
                    case MESSGAE_WAKEUP_APPS:
                        mActivityManager.wakeupApps(false);
                        removeMessages(MESSGAE_WAKEUP_APPS);
                        break;
                }
            }
        };

        // A single background thread, so observer broadcasts, share-component updates, market
        // installs and size queries run one at a time and in order.
        HandlerThread backgroundThread = new HandlerThread("da_bgthread");
        backgroundThread.start();
        mBackgroudHanlder = new BackgroundHandler(backgroundThread.getLooper());
        mPackages = new SparseArray<>();
        mUsers = new SparseArray<>();
        mInterestedBroadcasts = new HashSet<>();
        mPackageObservers = new ArrayList<>();
        mUserObservers = new ArrayList<>();
        mVersion = 1;
        mDAAppLaunchInfo = DAAppLaunchInfo.getInstance(mContext);
        mDexOverrides = new HashMap<>();
        mDAPackageInstallerService = DAPackageInstallerService.getInstance(mContext, this);
        mPluginPackageManagerService = PluginPackageManagerService.getInstance(mContext);
        mDAPackageParserCacheManager = new DAPackageParserCacheManager(mPackageManager, mContext, mPluginPackageManagerService);
        // Must exist before cleanRubbishDir runs: clearUserData calls migratePackage.containsKey
        // for every directory it moves away.
        migratePackage = new HashMap<>();

        // Registered before the config is parsed, so PackageManagerEx can reach this instance
        // while package data is being read.
        PackageManagerEx.setDAPackageManager(this);
        parsePackagesLocked(scanPlugins);
        registerPackageObserver(mDAPackageObserver);
        linkLibraries();

        cleanRubbishDir();
        writeMacAddress();
        dex2oatFrameworkForAndroidOPlus();
        loadMigratePackageConfig();
    }

    public DAPackageParserCacheManager getDAPackageParserCacheManager() {
        return mDAPackageParserCacheManager;
    }

    public void writeMacAddress() {
        for (int i = 0; i < mUsers.size(); i++) {
            DAUser user = mUsers.valueAt(i);
            DAUser.writeUserMacAddress(user.uid, user.macAddress);
        }
    }

    /**
     * Reinstall and cleanup run before the receiver is registered; a first user is created when
     * none exists.
     */
    public void systemReady(Looper looper) {
        mDAPackageInstallerService.systemReady();
        installWhiteListApp(false);
        clearUnusedPluginPackage();
        reInstallHostPackage(false);
        for (String packageName : mPluginPackageManagerService.getInstalledPackages()) {
            addPluginDexOverride(packageName);
        }
        for (String action : WhiteLists.SYSTEM_PROTECT_BROADCAST_ACTIONS) {
            addInterestedBroadcasts(action);
        }

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        packageFilter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first install of the 64-bit helper ends this process; its replacement is
                // ignored.
                String packageName = intent.getData().getSchemeSpecificPart();
                boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (Configuration.NATIVE_64BIT_HELPER.equals(packageName)) {
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            DAActivityManager.getUICallBack().reportNativeHelperInstalled();
                            System.exit(0);
                        }
                    }
                } else {
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        // An add flagged as replacing becomes PACKAGE_REPLACE (2); the matching
                        // removal is skipped, so an upgrade yields a single event.
                        broadcastSystemPackage(packageName, isReplacing ? 2 : 0);
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                            && !isReplacing) {
                        broadcastSystemPackage(packageName, 1);
                    }
                }
            }
        }, packageFilter, null, new Handler(looper));

        if (mUsers.size() == 0) {
            createUser();
        }
        try {
            upgradePhantomPackage(getUsers());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null and duplicate observers are ignored.
     */
    public void registerPackageObserver(DAPackageObserver observer) {
        if (observer != null) {
            synchronized (mPackageObservers) {
                if (!mPackageObservers.contains(observer)) {
                    mPackageObservers.add(observer);
                }
            }
        }
    }

    public void unregisterPackageObserver(DAPackageObserver observer) {
        if (observer != null) {
            synchronized (mPackageObservers) {
                if (mPackageObservers.contains(observer)) {
                    mPackageObservers.remove(observer);
                }
            }
        }
    }

    public void registerUserObserver(DAUserObserver observer) {
        if (observer != null) {
            synchronized (mUserObservers) {
                if (!mUserObservers.contains(observer)) {
                    mUserObservers.add(observer);
                }
            }
        }
    }

    public void unregisterUserObserver(DAUserObserver observer) {
        if (observer != null) {
            synchronized (mUserObservers) {
                if (mUserObservers.contains(observer)) {
                    mUserObservers.remove(observer);
                }
            }
        }
    }

    public void installWhiteListApp(boolean sendBroadcast) {
        int[] uids = getUsers();
        if (uids != null && uids.length > 0) {
            for (int uid : uids) {
                installWhiteListAppForUser(uid, sendBroadcast);
            }
        }
    }

    public DAUser getDAUser(int vuid) {
        return mUsers.get(vuid);
    }

    /**
     * Whitelisted apps absent from the user are cloned, stopping and restarting the user after
     * each.
     */
    private void installWhiteListAppForUser(int vuid, boolean sendBroadcast) {
        Set<String> packageNameSet = WhiteLists.WHITE_LIST_APPS.keySet();
        for (String packageName : packageNameSet) {
            if (!isPluginPackage(vuid, packageName)) {
                installPackage(vuid, packageName, null, "", 0, sendBroadcast, true, true);
            }
        }
    }

    /**
     * Phantom packages are left out; unlike getInstalledPackageNames, every whitelisted app is
     * kept.
     */
    public String[] getAllInstalledPackageNames(int vuid) {
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap == null || pkgmap.size() == 0) {

                return new String[0];

            } else {
                Set<CharSequence> packageNameSet = new HashSet<>();

                for (Map.Entry<String, DAPackage> mapEntry : pkgmap.entrySet()) {
                    if (!mapEntry.getValue().phantom) {
                        packageNameSet.add(mapEntry.getKey());
                    }
                }
                return packageNameSet.toArray(new String[0]);
            }
        }
    }

    @Override
    public String[] getInstalledPackageNames(int vuid) {
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap == null || pkgmap.size() == 0) {

                return new String[0];

            } else {
                Set<CharSequence> packageNameSet = new HashSet<>();

                for (Map.Entry<String, DAPackage> mapEntry : pkgmap.entrySet()) {
                    if (!mapEntry.getValue().phantom) {
                        packageNameSet.add(mapEntry.getKey());
                    }
                }

                // Whitelisted apps are hidden unless their whitelist value is Boolean.TRUE.
                for (CharSequence packageName : WhiteLists.WHITE_LIST_APPS.keySet()) {
                    if (WhiteLists.WHITE_LIST_APPS.get(packageName) != Boolean.TRUE) {
                        packageNameSet.remove(packageName);
                    }
                }
                return packageNameSet.toArray(new String[0]);
            }
        }
    }

    public String[] getInstalledPackageNames(int vuid, int sortType) {
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap == null || pkgmap.size() == 0) {

                return new String[0];

            } else {
                Map<String, DAPackage> packageMap = new HashMap<>();

                for (Map.Entry<String, DAPackage> mapEntry : pkgmap.entrySet()) {
                    if (!mapEntry.getValue().phantom) {
                        packageMap.put(mapEntry.getKey(), mapEntry.getValue());
                    }
                }

                for (CharSequence packageName : WhiteLists.WHITE_LIST_APPS.keySet()) {
                    if (WhiteLists.WHITE_LIST_APPS.get(packageName) != Boolean.TRUE) {
                        packageMap.remove(packageName);
                    }
                }
                List<DAPackage> pkglist = new ArrayList<>(packageMap.values());

                String[] packageNameArray = new String[pkglist.size()];

                // Any other sortType leaves HashMap order, which is unspecified.
                if (sortType == SORT_TYPE_DESC) {
                    Collections.sort(pkglist, desc);
                } else if (sortType == SORT_TYPE_AESC) {
                    Collections.sort(pkglist, aesc);
                }

                for (int i = 0; i < pkglist.size(); i++) {
                    packageNameArray[i] = pkglist.get(i).packageName;
                }
                return packageNameArray;
            }
        }
    }

    @Override
    public int getInstalledPackages(int vuid, String callingPackage, int version, DAParceledListSlice slice) {
        synchronized (mPackages) {
            // Nothing is copied when the caller's version is current or no slice was given.
            if (version == mVersion || slice == null) {
                return mVersion;
            }
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap != null) {
                List<DAPackage> daPackages = new ArrayList<>(pkgmap.size());
                for (DAPackage daPackage : pkgmap.values()) {
                    // A phantom plugin is listed only for a calling package it is visible to, or,
                    // with no calling package, for a call from this same process.
                    if (daPackage.isPlugin && daPackage.phantom) {
                        if (callingPackage != null) {
                            if (mPluginPackageManagerService.isVisible(daPackage.packageName, callingPackage)) {
                                // Copies are handed out so callers cannot change stored state.
                                daPackages.add(new DAPackage(daPackage));
                            }
                        } else if (Binder.getCallingPid() == android.os.Process.myPid()) {
                            daPackages.add(new DAPackage(daPackage));
                        }
                    } else {
                        daPackages.add(new DAPackage(daPackage));
                    }
                }
                slice.setList(daPackages);
            }
            return mVersion;
        }
    }

    @Override
    public void setComponentEnabledSetting(int vuid, ComponentName componentName, int state, int flags) {
        boolean changed = false;
        boolean needStopApp = false;
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap != null) {
                DAPackage dapack = pkgmap.get(componentName.getPackageName());
                if (dapack != null) {
                    // Any state other than DEFAULT or ENABLED is stored as DISABLED; DEFAULT
                    // removes the stored setting.
                    switch (state) {
                        case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                        case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                            break;
                        default:
                            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                            break;
                    }
                    int oriState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                    Boolean oriStatus = dapack.componentStatus.get(componentName.getClassName());
                    if (oriStatus != null) {
                        oriState = oriStatus
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    }
                    if (oriState != state) {
                        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                            dapack.componentStatus.remove(componentName.getClassName());
                        } else {
                            dapack.componentStatus.put(componentName.getClassName(), state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? true : false);
                        }
                        // The app is stopped unless DONT_KILL_APP is set, after the lock is
                        // released.
                        if ((flags & PackageManager.DONT_KILL_APP) == 0) {
                            needStopApp = true;
                        }
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            scheduleSave();
        }
        if (needStopApp) {
            mActivityManager.forceStopPackage(vuid, componentName.getPackageName());
        }
    }

    /**
     * True when any package recorded in the user declares packageName as its shared user id.
     */
    @Override
    public boolean pluginHasSharedUid(int vuid, String packageName) {
        if (packageName == null) {
            return false;
        }
        Map<String, DAPackage> pluginPackages = null;
        synchronized (mPackages) {
            pluginPackages = mPackages.get(vuid);
        }
        if (pluginPackages != null) {
            Map<String, DAPackageParserCache> packageCacheInfo = mDAPackageParserCacheManager.getPackageCacheMap(1, null, null, null);
            for (String pluginPackage : pluginPackages.keySet()) {
                DAPackageParserCache packageParserInfo = packageCacheInfo.get(pluginPackage);
                if (packageParserInfo != null) {
                    if (packageName.equals(packageParserInfo.shareUserId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when nothing applies. Otherwise it returns a copy of the filter with a
     * protected alias added for each action that is both system-protected and registered as
     * interesting; the original filter is left unchanged.
     */
    @Override
    public IntentFilter checkForProtectedActions(int vuid, IntentFilter filter) {
        Set<String> protectedActions = new HashSet<>();
        for (Iterator<String> iterator = filter.actionsIterator(); iterator
                .hasNext(); ) {
            String action = iterator.next();
            if (mDAPackageParserCacheManager.getProtectedBroadcasts().contains(action)) {
                if (mInterestedBroadcasts.contains(action)) {
                    protectedActions.add(action);
                }
            }
        }
        if (protectedActions.size() > 0) {
            filter = new IntentFilter(filter);
            for (String protectedAction : protectedActions) {
                filter.addAction(IntentMaker.createProtectedAction(protectedAction));
            }
            return filter;
        } else {
            return null;
        }
    }

    public boolean isProtectedBroadcast(String intentAction) {
        return intentAction != null && mDAPackageParserCacheManager.getProtectedBroadcasts().contains(intentAction) && mInterestedBroadcasts.contains(intentAction);
    }

    /**
     * Unlike the other install paths, this one always stops the user and broadcasts, and it
     * records no installer.
     */
    @Deprecated
    @Override
    public int installPackage(int vuid, String packageName) {
        ApplicationInfo appInfo = null;
        try {
            //noinspection deprecation
            appInfo = mPackageManager.getApplicationInfo(packageName, 0);
            if (mPluginPackageManagerService.isForbiddenPackage(appInfo.packageName)) {
                return PACKAGE_FORBIDDEN;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return PACKAGE_NOT_FOUND;
        }
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            }
            DAPackage daPack = packages.get(packageName);
            if (daPack != null) {
                return PACKAGE_ALREADY_INSTALLED;
            } else {
                daPack = new DAPackage();
                daPack.packageName = appInfo.packageName;
                daPack.installTime = System.currentTimeMillis();
                packages.put(daPack.packageName, daPack);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    daPack.native64Bit = isNative64Bit(appInfo);
                    daPack.customLibraries = daPack.native64Bit && !Configuration.NATIVE_64BIT_SUPPORT;
                    if (daPack.native64Bit) {
                        extractLibrariesIfNeeded(appInfo, Build.SUPPORTED_32_BIT_ABIS, Build.SUPPORTED_32_BIT_ABIS[0]);
                    }
                    daPack.customDex = extractOatIfNeeded(appInfo);
                    if (daPack.customDex && !Configuration.NATIVE_64BIT_SUPPORT) {
                        addPreloadDexOverride(appInfo);
                    } else if (daPack.native64Bit) {
                        add32BitDexOverride(appInfo);
                    } else {
                        removeDexOverride(appInfo.publicSourceDir);
                    }
                }
                linkLibrary(vuid, daPack);
            }
        }
        scheduleSave();
        mActivityManager.stopUser(vuid);
        broadcastVirtualPackage(vuid, packageName, PACKAGE_ADD);
        sendUpdateShareComponent(packageName);
        wakeUpApps();
        return SUCCEED;
    }

    /**
     * Records "com.android.vending" as installer and always broadcasts, stops the user and starts
     * the app.
     */
    public int installPackage(int vuid, String virtualPackageName, String apkPath, int flags) {
        return installPackage(vuid, virtualPackageName, apkPath, "com.android.vending", flags, true, true, true);
    }

    /**
     * Returns false when the user or package is unknown. forceSaveUserPackage writes only when a
     * save is already pending.
     */
    private boolean setPackageInstallTime(int vuid, String packageName, long installTime) {
        Map<String, DAPackage> packages = mPackages.get(vuid);
        if (packages == null) {
            return false;
        }
        DAPackage daPackage = packages.get(packageName);
        if (daPackage == null) {
            return false;
        }
        daPackage.installTime = installTime;
        forceSaveUserPackage();
        return true;
    }

    public boolean saveTemporarySignatures(String pluginPackage) {
        return mPluginPackageManagerService.saveTemporarySignatures(pluginPackage);
    }

    public boolean saveTemporarySignatures(String pluginPackage, Signature[] pluginSignature){
        return mPluginPackageManagerService.saveTemporarySignatures(pluginPackage, pluginSignature);
    }

    public void ensurePackageOptimized(int vuid, String pluginPackage) {
        if (isCustomInstallPluginPackage(vuid, pluginPackage)) {
            String pluginSourcePath = LocalPackageService.getPluginSourcePath(pluginPackage);
            mPluginPackageManagerService.ensureDexOptimized(pluginSourcePath, pluginPackage);
        }
    }

    /**
     * After the install attempt, the phantom flag on this package name is cleared in every user,
     * whatever the result code, and a save is forced at once.
     */
    public int installPackage(int vuid, String virtualPackageName, String apkPath, String installer, int flags, boolean sendBroadcast, boolean stopUser, boolean startApp) {
        int pkgInstalledResultCode = installPackageInner(vuid, virtualPackageName, apkPath, installer, flags, sendBroadcast, stopUser, startApp);
        boolean changed = false;
        synchronized (mPackages) {
            for (int i = 0; i < mPackages.size(); i++) {
                Map<String, DAPackage> packages = mPackages.valueAt(i);
                if (packages != null) {
                    DAPackage daPackage = packages.get(virtualPackageName);
                    if (daPackage != null && daPackage.phantom) {
                        daPackage.phantom = false;
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            savePackageConfig();
        }
        return pkgInstalledResultCode;
    }

    /**
     * A non-empty package name clones an app installed on the host; otherwise apkPath installs a
     * plugin; with neither, PACKAGE_PLUGIN_INVALID_PATH is returned.
     */
    private int installPackageInner(int vuid, String virtualPackageName, String apkPath, String installer, int flags, boolean sendBroadcast, boolean stopUser, boolean startApp) {
        if (!TextUtils.isEmpty(virtualPackageName)) {
            ApplicationInfo appInfo = null;
            try {
                //noinspection deprecation
                appInfo = mPackageManager.getApplicationInfo(virtualPackageName, 0);
                if (mPluginPackageManagerService.isForbiddenPackage(appInfo.packageName)) {
                    return PACKAGE_FORBIDDEN;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return PACKAGE_NOT_FOUND;
            }

            int resultCode = installVirtualPackageInner(appInfo, installer, vuid, sendBroadcast, stopUser, startApp);
            if (resultCode != SUCCEED) {
                return resultCode;
            }
        } else if (!TextUtils.isEmpty(apkPath)) {
            if (mPluginPackageManagerService.isPhantomPackage(virtualPackageName)) {
                mPluginPackageManagerService.uninstallPackage(virtualPackageName);
                removeDexOverride(LocalPackageService.getPluginSourcePath(virtualPackageName));
            }

            PluginPackageManagerService.InstallResult installResult = mPluginPackageManagerService.installPackage(apkPath, flags);
            // An APK the plugin service already holds counts as success, so it is recorded for
            // this user as well.
            if (installResult.resultCode != PACKAGE_PLUGIN_ALREADY_EXISTED
                    && installResult.resultCode != SUCCEED) {
                return installResult.resultCode;
            }

            int resultCode = installPluginPackage(vuid, installResult.packageName,
                    installResult.native64Bit, installer, (flags & FLAG_REPLACE_INSTALL) != 0, sendBroadcast,
                    installResult.isFirstAdded, stopUser, startApp);
            if (resultCode != SUCCEED) {
                return resultCode;
            }

            if (installResult.hasReplaced) {
                broadcastPluginPackage(vuid, installResult.packageName, PACKAGE_REPLACE, false);
            }
        } else {
            return PACKAGE_PLUGIN_INVALID_PATH;
        }
        sendUpdateShareComponent(virtualPackageName);
        wakeUpApps();
        return SUCCEED;
    }

    @Override
    public String[] getPhantomPackages() {
        Set<String> phantomPackages = mPluginPackageManagerService.getPhantomPackages();
        return phantomPackages.toArray(new String[phantomPackages.size()]);
    }

    /**
     * Signatures are stored before installing, and the phantom visibility list is set before the
     * package is recorded, so the first broadcast already sees it as phantom.
     */
    @Override
    public int installPhantomPackage2(int vuid, String phantomVPackageName, String phantomApkPath, Signature[] signatures, String installer, String[] phantomVPackages, boolean isOutter) {
        if (isPluginPackage(vuid, phantomVPackageName)) {
            return PACKAGE_ALREADY_INSTALLED;
        }
        if (vuid < 0) {
            return UID_NOT_FOUND;
        }
        if (!new File(phantomApkPath).exists()) {
            return PACKAGE_PLUGIN_INVALID_PATH;
        }
        if (signatures == null || signatures.length == 0 || installer == null
                || !mPluginPackageManagerService.saveTemporarySignatures(phantomVPackageName, signatures)) {
            return PACKAGE_PLUGIN_INVALID_APK;
        }
        // 7 sets all three FLAG_ bits defined above.
        PluginPackageManagerService.InstallResult installResult = mPluginPackageManagerService.installPackage(phantomApkPath, 7);

        if (installResult.resultCode != PACKAGE_PLUGIN_ALREADY_EXISTED
                && installResult.resultCode != SUCCEED) {
            return installResult.resultCode;
        }
        int resultCode;
        mPluginPackageManagerService.setPhantomPackage(phantomVPackageName, phantomVPackages);
        resultCode = installPhantomPackage(vuid, installResult.packageName, installer, isOutter);
        if (resultCode == SUCCEED) {
            if (installResult.hasReplaced) {
                broadcastPluginPackage(vuid, phantomVPackageName, PACKAGE_REPLACE, false);
            }
        }
        return resultCode;
    }

    /**
     * When the package is not recorded yet, one retry runs on the main looper after 2 seconds; a
     * second miss is dropped.
     */
    @Override
    public void updateInstallTime(final int vuid, final String packageName, final long installTime) {
        if (!setPackageInstallTime(vuid, packageName, installTime)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPackageInstallTime(vuid, packageName, installTime);
                }
            }, 2000);
        }
    }

    @Override
    public int installPhantomPackage(int vuid, String phantomVPackageName, String phantomApkPath, Signature[] signatures, String installer, String[] phantomVPackages) {
        return installPhantomPackage2(vuid, phantomVPackageName, phantomApkPath, signatures, installer, phantomVPackages, false);
    }

    /**
     * Every user id holding the package, or an empty list.
     */
    public List<Integer> getPackageUids(String packageName) {
        List<Integer> packageUids = new ArrayList<>();
        synchronized (mPackages) {
            for (int i = 0; i < mPackages.size(); i++) {
                if (mPackages.valueAt(i).containsKey(packageName)) {
                    packageUids.add(mPackages.keyAt(i));
                }
            }
        }
        return packageUids;
    }

    public SparseArray<List<String>> getAllPackages() {
        SparseArray<List<String>> packages = new SparseArray<>();
        synchronized (mPackages) {
            for (int i = 0; i < mPackages.size(); i++) {
                packages.put(mPackages.keyAt(i), new ArrayList<>(mPackages.valueAt(i).keySet()));
            }
        }
        return packages;
    }

    @Override
    public boolean hasSameShareUid(String pkg1, String pkg2) {
        return TextUtils.equals(getShareUserId(pkg1), getShareUserId(pkg2));
    }

    /**
     * Only a package recorded in that user is removed. observer2 takes precedence, and only one
     * observer is told.
     */
    @Override
    public void deletePackage(int vuid, String packageName, IPackageDeleteObserver observer, IPackageDeleteObserver2 observer2) {
        boolean isSucceed = false;
        Object[] args = new Object[]{vuid, packageName};
        if (isPluginPackage(vuid, packageName)) {
            isSucceed = uninstallPackage(vuid, packageName) == SUCCEED;
        }
        if (observer2 != null) {
            try {
                observer2.onPackageDeleted(packageName, PackageHelper.deleteStatusToPackageManagerStatus(isSucceed), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (observer != null) {
            try {
                observer.packageDeleted(packageName, PackageHelper.deleteStatusToPackageManagerStatus(isSucceed));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These permission queries return null for an unknown user.
     */
    @Override
    public PermissionInfo getPluginPermissionInfo(int vuid, String packageName, String name) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        PermissionInfo pluginPermissionInfo = null;
        if (packagesOfVpackage != null) {
            pluginPermissionInfo = mPluginPackageManagerService.getPluginPermissionInfo(packagesOfVpackage, name);
        }
        return pluginPermissionInfo;
    }

    @Override
    public PermissionGroupInfo getPluginPermissionGroupInfo(int vuid, String packageName, String name) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        PermissionGroupInfo pluginPermissionGroupInfo = null;
        if (packagesOfVpackage != null) {
            pluginPermissionGroupInfo = mPluginPackageManagerService.getPluginPermissionGroupInfo(packagesOfVpackage, name);
        }
        return pluginPermissionGroupInfo;
    }

    @Override
    public List<PermissionInfo> queryPluginPermissionsByGroup(int vuid, String packageName, String group) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<PermissionInfo> pluginPermissionInfoList = null;
        if (packagesOfVpackage != null) {
            pluginPermissionInfoList = mPluginPackageManagerService.queryPluginPermissionsByGroup(packagesOfVpackage, group);
        }
        return pluginPermissionInfoList;
    }

    @Override
    public List<PermissionGroupInfo> getAllPluginPermissionGroups(int vuid, String packageName) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<PermissionGroupInfo> pluginPermissionGroupInfoList = null;
        if (packagesOfVpackage != null) {
            pluginPermissionGroupInfoList = mPluginPackageManagerService.getAllPluginPermissionGroups(packagesOfVpackage);
        }
        return pluginPermissionGroupInfoList;
    }

    @Override
    public List<PackageInfo> getPluginPackagesHoldingPermissions(int vuid, String packageName, String[] permissions, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<PackageInfo> packageInfoList = null;
        if (packagesOfVpackage != null) {
            packageInfoList = mPluginPackageManagerService.getPluginPackagesHoldingPermissions(packagesOfVpackage, permissions, flags);
        }
        return packageInfoList;
    }

    @Override
    public ApplicationInfo getApplicationInfoFromSystem(String pluginPackage) {
        ApplicationInfo ai = null;
        try {
            //noinspection deprecation
            ai = mPackageManager.getPhoneApplicationInfo(pluginPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        return ai;
    }

    /**
     * A host app clone may be recorded in only one user at a time. Another user holding it as a
     * plugin does not block the install, but holding it as a non-plugin does.
     */
    private int installVirtualPackageInner(ApplicationInfo appInfo, String installer, int vuid, boolean sendBroadcast, boolean stopUser, boolean startApp) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            }
            for (int i = 0; i < mPackages.size(); i++) {
                DAPackage pkg = mPackages.valueAt(i).get(appInfo.packageName);
                if (pkg != null) {
                    if (vuid == mPackages.keyAt(i)) {
                        return PACKAGE_ALREADY_INSTALLED;
                    } else {
                        if (!pkg.isPlugin) {
                            return PACKAGE_ALREADY_INSTALLED;
                        }
                    }
                }
            }

            DAPackage daPack = new DAPackage();
            daPack.packageName = appInfo.packageName;
            daPack.installTime = System.currentTimeMillis();
            daPack.installer = installer;

            // On Lollipop and later, a 64-bit app gets 32-bit libraries extracted. Custom dex with
            // no native 64-bit support uses the preload override, otherwise a 64-bit app uses the
            // 32-bit override, otherwise any earlier override is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                daPack.native64Bit = isNative64Bit(appInfo);
                daPack.customLibraries = daPack.native64Bit && !Configuration.NATIVE_64BIT_SUPPORT;
                if (daPack.native64Bit) {
                    extractLibrariesIfNeeded(appInfo, Build.SUPPORTED_32_BIT_ABIS, Build.SUPPORTED_32_BIT_ABIS[0]);
                }
                daPack.customDex = extractOatIfNeeded(appInfo);
                if (daPack.customDex && !Configuration.NATIVE_64BIT_SUPPORT) {
                    addPreloadDexOverride(appInfo);
                } else if (daPack.native64Bit) {
                    add32BitDexOverride(appInfo);
                } else {
                    removeDexOverride(appInfo.publicSourceDir);
                }
            }
            DAPackageParserCache packageInfoCache = mDAPackageParserCacheManager.getPackageCacheMap(
                    1, null, null, null).get(appInfo.packageName);
            // Manifest-disabled components are copied in so visibility checks work without parsing
            // again.
            if (packageInfoCache != null) {
                daPack.disableStaticComponents = packageInfoCache.disableStaticComponents;
            }

            packages.put(daPack.packageName, daPack);
            linkLibrary(vuid, daPack);
        }
        // Saving, stopping the user and broadcasting all happen after the lock is released.
        scheduleSave();
        if (stopUser) {
            mActivityManager.stopUser(vuid, startApp);
        }
        if (sendBroadcast) {
            broadcastVirtualPackage(vuid, appInfo.packageName, PACKAGE_ADD);
        }
        return SUCCEED;
    }

    /**
     * With overrideSystem, which comes from FLAG_REPLACE_INSTALL, an existing entry is reused in
     * place, so its component settings and stopped state survive a reinstall.
     */
    private int installPluginPackage(int vuid, String pluginPackage, boolean native64bit, String installer, boolean overrideSystem, boolean sendBroadcast, boolean isFirstAdded, boolean stopUser, boolean startApp) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            }

            DAPackage daPack = packages.get(pluginPackage);
            if (daPack != null) {
                if (!overrideSystem) {
                    return PACKAGE_ALREADY_INSTALLED;
                }
            } else {
                daPack = new DAPackage();
            }

            daPack.native64Bit = native64bit;
            // Plugins always use their own extracted library directory.
            daPack.customLibraries = true;

            daPack.packageName = pluginPackage;
            daPack.installTime = System.currentTimeMillis();
            daPack.isPlugin = true;
            daPack.installer = installer;

            packages.put(daPack.packageName, daPack);

            linkLibrary(vuid, daPack);
        }
        scheduleSave();

        if (stopUser) {
            mActivityManager.stopUser(vuid, startApp);
        }
        if (sendBroadcast) {
            broadcastPluginPackage(vuid, pluginPackage, PACKAGE_ADD, isFirstAdded);
        }
        // The dex override is registered only the first time the plugin appears in any user.
        if (isFirstAdded) {
            addPluginDexOverride(pluginPackage);
        }
        return SUCCEED;
    }

    /**
     * Always succeeds for a known user; an existing entry is turned into a phantom plugin rather
     * than rejected.
     */
    private int installPhantomPackage(int vuid, String phantomPackage, String installer, boolean outter) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            }

            DAPackage daPack = packages.get(phantomPackage);
            if (daPack == null) {
                daPack = new DAPackage();
            }

            daPack.packageName = phantomPackage;
            daPack.installTime = System.currentTimeMillis();
            daPack.isPlugin = true;
            daPack.phantom = true;
            daPack.useSystemIds = outter;
            daPack.installer = installer;
            packages.put(daPack.packageName, daPack);
        }
        scheduleSave();
        broadcastPluginPackage(vuid, phantomPackage, PACKAGE_ADD, true);
        addPluginDexOverride(phantomPackage);
        return SUCCEED;
    }

    /**
     * The app is stopped before its record is removed. Data is cleared asynchronously, and when
     * the last user drops a plugin, the plugin APK and its dex override go as well.
     */
    @Override
    public int uninstallPackage(int vuid, String packageName) {
        // Read before removal. Removing a phantom package does not stop the whole user.
        boolean isPhantomApp = isPhantomPackage(packageName);
        mActivityManager.forceStopPackage(vuid, packageName);
        boolean isLastRemoved = false;
        DAPackage daPackage;
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            } else {
                daPackage = packages.remove(packageName);
                if (daPackage == null) {
                    return PACKAGE_NOT_FOUND;
                } else {
                    IOUtils.nativeRmDir(LocalPackageService.getLibraryPath(packageName));
                    clearUserData(vuid, packageName, null, CLEAR_ASYNC, false);
                    if (daPackage.isPlugin) {
                        isLastRemoved = !isPackageInstalledLoked(packageName);
                    }
                }
            }
        }
        if (isLastRemoved) {
            mPluginPackageManagerService.uninstallPackage(packageName);
            removeDexOverride(LocalPackageService.getPluginSourcePath(packageName));
        }
        mDAAppLaunchInfo.removeLaunchedApp(vuid, packageName);
        if (!isPhantomApp) {
            mActivityManager.stopUser(vuid, false);
        }
        if (daPackage.isPlugin) {
            broadcastPluginPackage(vuid, packageName, PACKAGE_REMOVE, isLastRemoved);
        } else {
            broadcastVirtualPackage(vuid, packageName, PACKAGE_REMOVE);
        }

        scheduleSave();
        sendUpdateShareComponent(packageName);
        wakeUpApps();
        return SUCCEED;
    }

    /**
     * The caller must hold the mPackages lock.
     */
    private boolean isPackageInstalledLoked(String pluginPackage) {
        for (int i = 0; i < mPackages.size(); i++) {
            Map<String, DAPackage> packages = mPackages.valueAt(i);
            if (packages.containsKey(pluginPackage)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DADexOverride[] getDexOverrides() {
        return mDexOverrides.values().toArray(new DADexOverride[0]);
    }

    @Override
    public PackageInfo getPluginPackageInfo(int vuid, String fromPackage, String packageName,
                                            int flags) {
        // A negative vuid asks across all plugins and rewrites the result for the host process;
        // hidden phantoms yield null.
        if (!isCustomInstallPluginPackage(vuid, packageName) || isHiddenPhantomPackage(vuid, fromPackage, packageName)) {
            return null;
        }
        PackageInfo pkgInfo = mPluginPackageManagerService.getPackageInfo(packageName, flags);
        if (vuid < 0) {
            fixPluginPackageInfoHost(pkgInfo);
        }
        return pkgInfo;
    }

    /**
     * A negative vuid asks only whether any plugin of that name exists.
     */
    public boolean isCustomInstallPluginPackage(int vuid, String packageName) {
        if (vuid < 0) {
            return mPluginPackageManagerService.isPluginPackage(packageName);
        }
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return false;
            }
            DAPackage pkg = packages.get(packageName);
            return pkg != null ? pkg.isPlugin : false;
        }
    }

    @Override
    public ApplicationInfo getPluginApplicationInfo(int vuid, String fromPackage, String packageName,
                                                    int flags) {
        if (!isCustomInstallPluginPackage(vuid, packageName) || isHiddenPhantomPackage(vuid, fromPackage, packageName)) {
            return null;
        }
        ApplicationInfo applicationInfo = null;
        applicationInfo = mPluginPackageManagerService.getApplicationInfo(packageName, flags);
        if (vuid < 0) {
            fixPluginApplicationInfoHost(applicationInfo);
        }
        return applicationInfo;
    }

    @Override
    public ActivityInfo getPluginActivityInfo(int vuid, String fromPackage, ComponentName className,
                                              int flags) {
        if (!isCustomInstallPluginPackage(vuid, className.getPackageName()) || isHiddenPhantomPackage(vuid, fromPackage, className.getPackageName())) {
            return null;
        }
        ActivityInfo activityInfo = null;
        activityInfo = mPluginPackageManagerService.getActivityInfo(className, flags);
        if (vuid < 0) {
            fixPluginComponentInfoHost(activityInfo);
        } else {
            // GET_DISABLED_COMPONENTS skips the per-user enabled checks.
            if (activityInfo != null && !isComponentVisible(vuid, className, (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0)) {
                return null;
            }
        }

        return activityInfo;
    }

    @Override
    public ActivityInfo getPluginReceiverInfo(int vuid, String fromPackage, ComponentName className,
                                              int flags) {
        if (!isCustomInstallPluginPackage(vuid, className.getPackageName()) || isHiddenPhantomPackage(vuid, fromPackage, className.getPackageName())) {
            return null;
        }
        ActivityInfo receiverInfo = null;
        receiverInfo = mPluginPackageManagerService.getReceiverInfo(className, flags);
        if (vuid < 0) {
            fixPluginComponentInfoHost(receiverInfo);
        } else {
            if (receiverInfo != null && !isComponentVisible(vuid, className, (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0)) {
                return null;
            }
        }
        return receiverInfo;
    }

    @Override
    public ServiceInfo getPluginServiceInfo(int vuid, String fromPackage, ComponentName className,
                                            int flags) {
        if (!isCustomInstallPluginPackage(vuid, className.getPackageName()) || isHiddenPhantomPackage(vuid, fromPackage, className.getPackageName())) {
            return null;
        }
        ServiceInfo serviceInfo = null;
        serviceInfo = mPluginPackageManagerService.getServiceInfo(className, flags);
        if (vuid < 0) {
            fixPluginComponentInfoHost(serviceInfo);
        } else {
            if (serviceInfo != null && !isComponentVisible(vuid, className, (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0)) {
                return null;
            }
        }
        return serviceInfo;
    }


    @Override
    public ProviderInfo getPluginProviderInfo(int vuid, String fromPackage, ComponentName className,
                                              int flags) {
        if (!isCustomInstallPluginPackage(vuid, className.getPackageName()) || isHiddenPhantomPackage(vuid, fromPackage, className.getPackageName())) {
            return null;
        }
        ProviderInfo providerInfo = null;
        providerInfo = mPluginPackageManagerService.getProviderInfo(className, flags);
        if (vuid < 0) {
            fixPluginComponentInfoHost(providerInfo);
        } else {
            if (providerInfo != null && !isComponentVisible(vuid, className, (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0)) {
                return null;
            }
        }
        return providerInfo;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentActivities(int vuid, String packageName,
                                                         Intent intent, String resolvedType, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<ResolveInfo> resolveInfos = mPluginPackageManagerService.queryIntentActivities(intent, resolvedType, flags, packagesOfVpackage);

        if (vuid < 0) {
            fixPluginResolveInfoHost(resolveInfos);
        } else {
            boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
            Iterator<ResolveInfo> iterator = resolveInfos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                if (!isComponentVisible(vuid, new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name), includeDisable)) {
                    iterator.remove();
                }
            }
        }
        return resolveInfos;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentReceivers(int vuid, String packageName,
                                                        Intent intent, String resolvedType, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<ResolveInfo> resolveInfos = mPluginPackageManagerService.queryIntentReceivers(intent, resolvedType, flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginResolveInfoHost(resolveInfos);
        } else {
            boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
            Iterator<ResolveInfo> iterator = resolveInfos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                if (!isComponentVisible(vuid, new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name), includeDisable)) {
                    iterator.remove();
                }
            }
        }
        return resolveInfos;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentServices(int vuid, String packageName, Intent intent,
                                                       String resolvedType, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<ResolveInfo> resolveInfos = mPluginPackageManagerService.queryIntentServices(intent, resolvedType, flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginResolveInfoHost(resolveInfos);
        } else {
            boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
            Iterator<ResolveInfo> iterator = resolveInfos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                if (!isComponentVisible(vuid, new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), includeDisable)) {
                    iterator.remove();
                }
            }
        }
        return resolveInfos;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public List<ResolveInfo> queryPluginIntentProviders(int vuid, String packageName, Intent intent,
                                                        String resolvedType, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        List<ResolveInfo> resolveInfos = mPluginPackageManagerService.queryIntentProviders(intent, resolvedType, flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginResolveInfoHost(resolveInfos);
        } else {
            boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
            Iterator<ResolveInfo> iterator = resolveInfos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                if (!isComponentVisible(vuid, new ComponentName(resolveInfo.providerInfo.packageName, resolveInfo.providerInfo.name), includeDisable)) {
                    iterator.remove();
                }
            }

        }
        return resolveInfos;
    }

    @Override
    public List<PackageInfo> getPluginInstalledPackages(int vuid, String packageName, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);

        List<PackageInfo> pkgList = mPluginPackageManagerService.getInstalledPackages(flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginPackageInfoHost(pkgList);
        }
        return pkgList;
    }

    @Override
    public List<ApplicationInfo> getPluginInstalledApplications(int vuid, String packageName, int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);

        List<ApplicationInfo> applicationInfoList = mPluginPackageManagerService.getInstalledApplications(flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginApplicationInfoHost(applicationInfoList);
        }
        return applicationInfoList;
    }

    @Override
    public ProviderInfo resolvePluginContentProvider(int vuid, String packageName, String name,
                                                     int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);
        ProviderInfo providerInfo = mPluginPackageManagerService.resolveContentProvider(name, flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginComponentInfoHost(providerInfo);
        } else {
            if (providerInfo != null && !isComponentVisible(vuid, new ComponentName(providerInfo.packageName, providerInfo.name), (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0)) {
                providerInfo = null;
            }
        }
        return providerInfo;
    }

    @Override
    public List<ProviderInfo> queryPluginContentProviders(int vuid, String packageName, String processName,
                                                          int flags) {
        Set<String> packagesOfVpackage = getInstallPluginPackages(vuid, packageName);

        List<ProviderInfo> providerInfoList = mPluginPackageManagerService.queryContentProviders(processName, flags, packagesOfVpackage);
        if (vuid < 0) {
            fixPluginComponentInfoHost(providerInfoList);
        } else {
            boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
            Iterator<ProviderInfo> iterator = providerInfoList.iterator();
            while (iterator.hasNext()) {
                ProviderInfo info = iterator.next();
                if (!isComponentVisible(vuid, new ComponentName(info.packageName, info.name), includeDisable)) {
                    iterator.remove();
                }
            }
        }
        return providerInfoList;
    }

    @Override
    public void installPackageFromPm(PackageInstallInfo installInfo) {
        notifyMarketPluginInstallStarted(installInfo);
        PackageInstallInfo.buildObserverWrapper(installInfo, this);
        notifyMarketPluginPackageInstalling(installInfo);
    }

    /**
     * "android" is returned when no installer is recorded or it is empty.
     */
    public String getPackageInstallerName(int vuid, String packageName) {
        String installer = null;
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages != null) {
                DAPackage daPackage = packages.get(packageName);
                if (daPackage != null) {
                    installer = daPackage.installer;
                }
            }
        }
        return TextUtils.isEmpty(installer) ? "android" : installer;
    }

    /**
     * A negative vuid returns the plugin service set directly; an unknown user returns null; only
     * plugins are listed.
     */
    public Set<String> getInstallPluginPackages(int vuid, String packageName) {
        if (vuid < 0) {
            return mPluginPackageManagerService.getInstalledPackages();
        }

        Set<String> packagesOfVpackage = null;

        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages != null) {
                packagesOfVpackage = new HashSet<>();
                Set<String> installPackages = packages.keySet();
                for (String pkg : installPackages) {
                    DAPackage daPackPlaceholderGuard = null;
                    DAPackage daPack = packages.get(pkg);
                    if (daPack.isPlugin) {
                        // phantom packages are only listed for packages they are visible to,
                        // or for in-process callers that are not virtual app processes
                        if (daPack.phantom) {
                            if (packageName != null) {
                                if (mPluginPackageManagerService.isVisible(pkg, packageName)) {
                                    packagesOfVpackage.add(pkg);
                                }
                            } else if (Binder.getCallingUid() == android.os.Process.myUid() && mActivityManager.findProcessRecordByPidUnsafe(Binder.getCallingPid()) == null) {
                                packagesOfVpackage.add(pkg);
                            }
                        } else {
                            packagesOfVpackage.add(pkg);
                        }
                    }
                }
            }
        }

        return packagesOfVpackage;
    }

    public void setNotificationState(int vuid, String packageName, int state) {
        boolean changed = false;
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages != null) {
                DAPackage daPackage = packages.get(packageName);
                if (daPackage != null) {
                    daPackage.notificationState = state;
                    changed = true;
                }
            }
        }
        if (changed) {
            scheduleSave();
        }
    }

    /**
     * An explicit per-user setting wins; otherwise components disabled in the manifest are hidden.
     * An unknown user allows everything, while a package not in the user hides it.
     */
    private boolean isComponentVisible(int vuid, ComponentName className, boolean ignoreStatus) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages != null) {
                DAPackage daPackage = packages.get(className.getPackageName());
                if (daPackage == null) {
                    return false;
                } else {
                    if (!ignoreStatus) {
                        Boolean status = daPackage.componentStatus.get(className.getClassName());
                        if (status != null) {
                            return status.booleanValue();
                        } else if (daPackage.disableStaticComponents.contains(className.getClassName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * A temporary plugin record is built only to drive LocalPackageService; it is never stored.
     */
    protected void fixPluginPackageInfoHost(PackageInfo... pkgInfos) {
        if (pkgInfos != null) {
            for (PackageInfo pkgInfo : pkgInfos) {
                if (pkgInfo != null) {
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    daPackage.packageName = pkgInfo.packageName;
                    LocalPackageService.fixPackageInfo(DAClient.getVUid(), pkgInfo, daPackage);
                }
            }
        }
    }

    protected void fixPluginPackageInfoHost(Collection<PackageInfo> pkgInfos) {
        if (pkgInfos != null) {
            for (PackageInfo pkgInfo : pkgInfos) {
                if (pkgInfo != null) {
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    daPackage.packageName = pkgInfo.packageName;
                    LocalPackageService.fixPackageInfo(DAClient.getVUid(), pkgInfo, daPackage);
                }
            }
        }
    }

    protected void fixPluginApplicationInfoHost(Collection<ApplicationInfo> applicationInfos) {
        if (applicationInfos != null) {
            for (ApplicationInfo applicationInfo : applicationInfos) {
                if (applicationInfo != null) {
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    daPackage.packageName = applicationInfo.packageName;
                    // Matches installPluginPackage, which always sets customLibraries for plugins.
                    daPackage.customLibraries = true;

                    LocalPackageService.fixApplicationInfo(DAClient.getVUid(), applicationInfo, daPackage);
                }
            }
        }
    }

    protected void fixPluginApplicationInfoHost(ApplicationInfo... applicationInfos) {
        if (applicationInfos != null) {
            for (ApplicationInfo applicationInfo : applicationInfos) {
                if (applicationInfo != null) {
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    daPackage.packageName = applicationInfo.packageName;
                    daPackage.customLibraries = true;

                    LocalPackageService.fixApplicationInfo(DAClient.getVUid(), applicationInfo, daPackage);
                }
            }
        }
    }

    protected void fixPluginComponentInfoHost(Collection componentInfos) {
        if (componentInfos != null) {
            for (Object componentInfo : componentInfos) {
                if (componentInfo != null) {
                    ComponentInfo infoHost = (ComponentInfo) componentInfo;
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    daPackage.packageName = infoHost.packageName;
                    LocalPackageService.fixComponentInfoLocked(DAClient.getVUid(), daPackage, infoHost);
                }
            }
        }
    }

    protected void fixPluginComponentInfoHost(ComponentInfo... componentInfos) {
        if (componentInfos != null) {
            for (ComponentInfo componentInfo : componentInfos) {
                if (componentInfo != null) {
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    daPackage.packageName = componentInfo.packageName;
                    LocalPackageService.fixComponentInfoLocked(DAClient.getVUid(), daPackage, componentInfo);
                }
            }
        }
    }

    /**
     * One temporary record is reused, and its package name is reset for each component kind.
     */
    protected void fixPluginResolveInfoHost(List<ResolveInfo> resolveInfos) {
        if (resolveInfos != null) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo != null) {
                    DAPackage daPackage = new DAPackage();
                    daPackage.isPlugin = true;
                    if (resolveInfo.activityInfo != null) {
                        daPackage.packageName = resolveInfo.activityInfo.packageName;
                        LocalPackageService.fixComponentInfoLocked(DAClient.getVUid(), daPackage, resolveInfo.activityInfo);
                    }
                    if (resolveInfo.serviceInfo != null) {
                        daPackage.packageName = resolveInfo.serviceInfo.packageName;
                        LocalPackageService.fixComponentInfoLocked(DAClient.getVUid(), daPackage, resolveInfo.serviceInfo);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resolveInfo.providerInfo != null) {
                        daPackage.packageName = resolveInfo.providerInfo.packageName;
                        LocalPackageService.fixComponentInfoLocked(DAClient.getVUid(), daPackage, resolveInfo.providerInfo);
                    }
                }
            }
        }
    }

    /**
     * Restarts a 5 second timer, so a burst of changes triggers one wake-up.
     */
    private void wakeUpApps() {
        mHandler.removeMessages(MESSGAE_WAKEUP_APPS);
        mHandler.sendEmptyMessageDelayed(MESSGAE_WAKEUP_APPS, 5000);
    }

    /**
     * The config root gets 0771 and the library roots 0775. The 32-bit root is the first 32-bit
     * ABI (CPU_ABI before Lollipop), and a 64-bit root exists only on devices that report a 64-bit
     * ABI. Every recorded package is linked afterwards.
     */
    private void linkLibraries() {
        IOUtils.nativeChmod(LocalPackageService.getConfigRootPath().getAbsolutePath(), 0771);
        String libsRootPath = LocalPackageService.getLibraryRootPath();
        new File(libsRootPath).mkdirs();
        IOUtils.nativeChmod(libsRootPath, 0775);

        String libRootPath = LocalPackageService.getLibraryRootPathForAbi(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        Build.SUPPORTED_32_BIT_ABIS[0] : Build.CPU_ABI);
        new File(libRootPath).mkdirs();
        IOUtils.nativeChmod(libRootPath, 0775);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            String lib64RootPath = LocalPackageService.getLibraryRootPathForAbi(Build.SUPPORTED_64_BIT_ABIS[0]);
            new File(lib64RootPath).mkdirs();
            IOUtils.nativeChmod(lib64RootPath, 0775);
        }

        for (int i = 0; i < mPackages.size(); i++) {
            int vuid = mPackages.keyAt(i);
            Map<String, DAPackage> packages = mPackages.valueAt(i);
            for (DAPackage pkg : packages.values()) {
                linkLibrary(vuid, pkg);
            }
        }
    }

    /**
     * Both the per-package library path and "<data root>/lib" become symbolic links to targetPath.
     * For a plain host clone that is the host install's own /data/data/<package>/lib; a package
     * with customLibraries gets its own per-ABI directory, 64-bit only when NATIVE_64BIT_SUPPORT
     * is on and the package is 64-bit.
     */
    private void linkLibrary(int vuid, DAPackage pkg) {
        String rootDataPath = LocalPackageService.getRootDataPath(vuid, pkg.packageName, false);
        String rootPath = rootDataPath + "/lib";
        String libPath = LocalPackageService.getLibraryPath(pkg.packageName, false);
        String targetPath;
        if (pkg.customLibraries) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Configuration.NATIVE_64BIT_SUPPORT && pkg.native64Bit) {
                    targetPath = LocalPackageService.getLibraryPathForAbi(pkg.packageName,
                            Build.SUPPORTED_64_BIT_ABIS[0], false);
                } else {
                    targetPath = LocalPackageService.getLibraryPathForAbi(pkg.packageName,
                            Build.SUPPORTED_32_BIT_ABIS[0], false);
                }
            } else {
                targetPath = LocalPackageService.getLibraryPathForAbi(pkg.packageName,
                        Build.CPU_ABI, false);
            }
        } else {
            targetPath = String.format("/data/data/%s/lib", pkg.packageName);
        }
        // All three directories are created before linking, so the links never point at a path
        // that does not yet exist.
        File rootDataFile = new File(rootDataPath);
        if (!rootDataFile.exists()) {
            rootDataFile.mkdirs();
        }
        File libDataFile = new File(libPath);
        if (!libDataFile.exists()) {
            libDataFile.mkdirs();
        }
        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }

        IOUtils.nativeSymbolicLink(libPath, targetPath);
        IOUtils.nativeSymbolicLink(rootPath, targetPath);

        if (pkg.customLibraries && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fixPermissionsForLibraryDir(targetFile);
        }

        // This one package name gets an extra "native" link in its data root pointing at the same
        // library directory.
        if ("com.UCMobile.intl".equals(pkg.packageName)) {
            IOUtils.nativeSymbolicLink(LocalPackageService.getRootDataPath(vuid, pkg.packageName) + "native", targetPath);
        }
    }

    /**
     * Sets 0755 on the directory and its direct children only; subdirectories are not walked.
     * Errors are printed and ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void fixPermissionsForLibraryDir(File targetDir) {
        try {
            Os.chmod(targetDir.getAbsolutePath(), 0755);
            File[] files = targetDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    Os.chmod(file.getAbsolutePath(), 0755);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A data directory whose name is not a package recorded for that user is moved to rubbish with
     * a postponed clear. Those renames finish before the thread below starts, so the thread's wipe
     * of both rubbish roots and the installer root removes them too.
     */
    private void cleanRubbishDir() {
        for (int i = 0; i < mPackages.size(); i++) {
            final int vuid = mPackages.keyAt(i);
            final Map<String, DAPackage> userPackages = mPackages.valueAt(i);
            File appRoot = new File(LocalPackageService.getInternalStorageRootDataPath(vuid));
            File[] deletedDirs = appRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && !userPackages.containsKey(pathname.getName());
                }
            });
            if (deletedDirs != null) {
                for (File dir : deletedDirs) {
                    clearUserData(vuid, dir.getName(), null, CLEAR_POSTPONE, false);
                }
            }
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                String dataRubbishPath = LocalPackageService.getRootDataRubbishPath();
                String externalRubbishPath = LocalPackageService.getRootExternalDataRubbishPath();
                if (new File(dataRubbishPath).exists()) {
                    IOUtils.nativeRmDir(dataRubbishPath);
                }
                if (new File(externalRubbishPath).exists()) {
                    IOUtils.nativeRmDir(externalRubbishPath);
                }
                IOUtils.nativeRmDir(LocalPackageService.getPackageInstallerRootPath(true));
            }
        }.start();
    }

    /**
     * Afterwards the roots are recreated empty and the libraries re-linked.
     */
    @Override
    public int clearApplicationUserData(int vuid, String packageName) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            } else {
                DAPackage pkg = packages.get(packageName);
                if (pkg == null) {
                    return PACKAGE_NOT_FOUND;
                }
            }
        }
        mActivityManager.forceStopPackage(vuid, packageName);
        clearUserData(vuid, packageName, null, CLEAR_SYNC, true);
        return SUCCEED;
    }

    @Override
    public int deleteApplicationCacheFiles(int vuid, String packageName) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            } else {
                DAPackage pkg = packages.get(packageName);
                if (pkg == null) {
                    return PACKAGE_NOT_FOUND;
                }
            }
        }
        mActivityManager.forceStopPackage(vuid, packageName);
        // Only the cache subfolder moves; restore is off.
        clearUserData(vuid, packageName, "cache", CLEAR_SYNC, false);
        return SUCCEED;
    }

    /**
     * Takes the lowest free id: with users {0, 1, 3} the new one is 2. The user and its package
     * map are added together under one lock.
     */
    @Override
    public int createUser() {
        int i = 0;
        DAUser user = null;
        synchronized (mPackages) {
            while (mPackages.indexOfKey(i) >= 0) {
                i++;
            }
            Map<String, DAPackage> packages = new HashMap<>();
            mPackages.put(i, packages);
            user = new DAUser();
            user.uid = i;
            createUserDeviceInfo(user);
            mUsers.put(i, user);
        }
        installWhiteListAppForUser(user.uid, true);
        scheduleSave();
        broadcastUser(i, true);
        return i;
    }

    /**
     * Only the records go; data directories are left on disk.
     */
    @Override
    public int removeUser(int vuid) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return UID_NOT_FOUND;
            }
            mPackages.remove(vuid);
            mUsers.remove(vuid);
        }
        scheduleSave();
        mActivityManager.stopUser(vuid);
        broadcastUser(vuid, false);
        return SUCCEED;
    }

    @Override
    public int[] getUsers() {
        synchronized (mPackages) {
            int[] users = new int[mUsers.size()];
            for (int i = 0; i < mUsers.size(); i++) {
                users[i] = mUsers.keyAt(i);
            }
            return users;
        }
    }

    /**
     * Null when the package is not in the user or not in the parser cache. Receivers without a
     * component name are dropped.
     */
    @Override
    public List<DAReceiverInfoCache> queryStaticReceivers(int vuid, String packageName) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null || packages.get(packageName) == null) {
                return null;
            }
        }
        DAPackageParserCache pkgInfo = mDAPackageParserCacheManager.getPackageCacheMap(
                1, null, null, null).get(packageName);
        if (pkgInfo != null) {
            return excludeDisableReceiverComponent(pkgInfo.disableStaticComponents, pkgInfo.receivers);
        } else {
            return null;
        }
    }

    private List<DAReceiverInfoCache> excludeDisableReceiverComponent(Set<String> disableComponents, List<DAReceiverInfoCache> receivers) {
        List<DAReceiverInfoCache> enableReceivers = new ArrayList<>(receivers);
        Iterator<DAReceiverInfoCache> iterator = enableReceivers.iterator();
        while (iterator.hasNext()) {
            DAReceiverInfoCache receiverInfoCache = iterator.next();
            if (receiverInfoCache.componentName != null) {
                if (disableComponents.contains(receiverInfoCache.componentName.getClassName())) {
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }
        return enableReceivers;
    }

    @Override
    public int checkPermission(int vuid, String permName, String packageName) {
        // From M on, and for plugins, the manifest decides; otherwise the host's own grant is
        // reported.
        boolean checkManifest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || isCustomInstallPluginPackage(vuid, packageName);
        return !checkManifest ? checkPackagePermission(permName, packageName)
                : checkPackagePermissionInManifest(vuid, permName, packageName);
    }

    @Override
    public void getPackageSizeInfo(int vuid, String packageName,
                                   IPackageStatsObserver observer) {
        if (observer != null) {
            GetPackageSize getPackageSize = new GetPackageSize(vuid, packageName, observer);
            mBackgroudHanlder.obtainMessage(MSG_GET_PACKAGE_SIZE, getPackageSize).sendToTarget();
        }
    }

    public PackageStats getPackageSizeInfo(int vuid, String packageName) {
        return new GetPackageSize(vuid, packageName, null).get();
    }

    public Map<String, DAPackage> getUserPackages(int vuid) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            Map<String, DAPackage> userPackage = new HashMap<>();
            if (packages != null) {
                userPackage.putAll(packages);
            }
            return userPackage;
        }
    }

    public int checkPackagePermission(String permName, String pkgName) {
        return mPackageManager.checkPermission(permName, pkgName);
    }

    public int checkPackagePermissionInManifest(int vuid, String permName, String pkgName) {
        int permission = PackageManager.PERMISSION_DENIED;
        if (pkgName != null) {
            boolean result = mDAPackageParserCacheManager.hasPermission(vuid, permName, pkgName);
            if (result) {
                permission = PackageManager.PERMISSION_GRANTED;
            } else if (TextUtils.equals("android.permission.ACCESS_COARSE_LOCATION", permName)) {
                result = mDAPackageParserCacheManager.hasPermission(vuid, "android.permission.ACCESS_FINE_LOCATION", pkgName);
                if (result) {
                    permission = PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return permission;
    }

    public String getShareUserId(String pkgName) {
        return mDAPackageParserCacheManager.getShareUserId(pkgName);
    }

    /**
     * The host's identifiers and those of existing users are gathered so the new user's values can
     * be produced against them.
     */
    private void createUserDeviceInfo(DAUser userInfo) {
        DeviceSet deviceSet = new DeviceSet(mContext);

        for (int i = 0, len = mUsers.size(); i < len; i++) {
            DAUser user = mUsers.valueAt(i);
            if (user != null) {
                if (user.imei != null) {
                    deviceSet.imeiSet.add(user.imei);
                }
                if (user.androidId != null) {
                    deviceSet.androidIdSet.add(user.androidId);
                }
                if (user.macAddress != null) {
                    deviceSet.macAdressSet.add(user.macAddress);
                }
                if (user.bluetoothAddress != null) {
                    deviceSet.bluethAdressSet.add(user.bluetoothAddress);
                }
                if (user.simSerialNumber != null) {
                    deviceSet.simSerialNumberSet.add(user.simSerialNumber);
                }
            }
        }

        DAUser.update1_2(userInfo, deviceSet);
        DAUser.updateB_C(userInfo);
        if (mDAPackageParserCacheManager.getPackageCacheMap(1, null, null, null).containsKey("com.google.android.gms")) {

            updateUserAdId(userInfo);
        }
        DAUser.writeUserMacAddress(userInfo.uid, userInfo.macAddress);
    }

    public void addInterestedBroadcasts(String broadcastName) {
        mInterestedBroadcasts.add(broadcastName);
    }

    /**
     * Data is first renamed into a rubbish root, so the package's own paths are free again at
     * once; deletion of the renamed copies follows according to mode. A null or empty folder moves
     * the whole data, external and (N and up) device-encrypted roots; otherwise only that
     * subfolder of the data and external roots moves, while the whole device-encrypted root still
     * moves.
     */
    private void clearUserData(final int vuid, String packageName, String folder, int mode, boolean restore) {
        String dataRootPath;
        String externalDataRootPath;
        if (TextUtils.isEmpty(folder)) {
            dataRootPath = LocalPackageService.getRootDataPath(vuid, packageName);
            externalDataRootPath = LocalPackageService.getExternalStorageRootDataAppPath(vuid, packageName);
        } else {
            dataRootPath = new File(LocalPackageService.getRootDataPath(vuid, packageName), folder).getAbsolutePath();
            externalDataRootPath = new File(LocalPackageService.getExternalStorageRootDataAppPath(vuid, packageName), folder).getAbsolutePath();
        }
        String dataRubbishPath = LocalPackageService.getRootDataRubbishPath();
        String externalStorageRubbishPath = LocalPackageService.getRootExternalDataRubbishPath();
        File dataRubbishFile = new File(dataRubbishPath);
        if (!dataRubbishFile.exists()) {
            dataRubbishFile.mkdirs();
        }
        File externalRubbishFile = new File(externalStorageRubbishPath);
        if (!externalRubbishFile.exists()) {
            externalRubbishFile.mkdirs();
        }

        String deRubbishPath = null;
        String dePath = null;
        String deFolderPath = folder == null ? "" : folder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deRubbishPath = LocalPackageService.getPackageDeRubbishPath();
            dePath = LocalPackageService.getPackageDePath(vuid, packageName);
            File deRubbishFile = new File(deRubbishPath);
            if (!deRubbishFile.exists()) {
                deRubbishFile.mkdirs();
            }
        }

        // The name has the form "<package>_<folder hash>_<millis>_rb_<0..999>", for example
        // "com.example_<hash>_1700000000000_rb_42". The loop retries until no rubbish root already
        // holds that name, so two clears in the same millisecond cannot collide.
        String rubbishDirName = null;
        do {
            rubbishDirName = String.format("%s_%d_%d_%s_%d",
                    packageName, deFolderPath.hashCode(), System.currentTimeMillis(), "rb", new Random().nextInt(1000));
        } while (new File(dataRubbishPath, rubbishDirName).exists() ||
                new File(externalStorageRubbishPath, rubbishDirName).exists() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && new File(deRubbishPath, rubbishDirName).exists()));

        if (rubbishDirName != null) {
            final File fdataRubbishPath = new File(dataRubbishPath, rubbishDirName);
            final File fexternalRubbishDataPath = new File(externalStorageRubbishPath, rubbishDirName);
            final File fdeRubbishPath = new File(deRubbishPath, rubbishDirName);
            new File(dataRootPath).renameTo(fdataRubbishPath);
            new File(externalDataRootPath).renameTo(fexternalRubbishDataPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //noinspection ResultOfMethodCallIgnored
                new File(dePath).renameTo(fdeRubbishPath);
            }

            // CLEAR_SYNC deletes before returning, CLEAR_ASYNC deletes on a new thread, and
            // CLEAR_POSTPONE leaves the renamed copies for cleanRubbishDir on the next start.
            switch (mode) {
                case CLEAR_SYNC:
                    IOUtils.nativeRmDir(fdataRubbishPath.getAbsolutePath());
                    IOUtils.nativeRmDir(fexternalRubbishDataPath.getAbsolutePath());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        IOUtils.nativeRmDir(fdeRubbishPath.getAbsolutePath());
                    break;
                case CLEAR_ASYNC:
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            IOUtils.nativeRmDir(fdataRubbishPath.getAbsolutePath());
                            IOUtils.nativeRmDir(fexternalRubbishDataPath.getAbsolutePath());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                IOUtils.nativeRmDir(fdeRubbishPath.getAbsolutePath());
                        }
                    }.start();
                    break;
                case CLEAR_POSTPONE:
                    // A postponed clear never recreates the directories, even when the caller
                    // asked for restore.
                    restore = false;
                    break;
                default:
                    break;
            }

            // Restore recreates empty roots and re-links the library directory, but only while the
            // package is still recorded for this user; an uninstall that has already removed the
            // entry leaves nothing behind.
            if (restore) {
                synchronized (mPackages) {
                    Map<String, DAPackage> packages = mPackages.get(vuid);
                    if (packages != null) {
                        DAPackage pkg = packages.get(packageName);
                        if (pkg != null) {
                            new File(dataRootPath).mkdir();
                            new File(externalDataRootPath).mkdir();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                new File(dePath).mkdir();
                            }
                            linkLibrary(vuid, pkg);
                        }
                    }
                }
            } else {
                // Without restore, the 64-bit helper is asked to clear its own copy as well,
                // asynchronously only in CLEAR_ASYNC mode.
                if (Configuration.NATIVE_64BIT_SUPPORT) {
                    DAARM64Helper.clearData(mContext, vuid, packageName, mode == CLEAR_ASYNC);
                }
            }
        }
        // Any pending 32-to-64-bit migration record for the package is dropped, and the helper is
        // told status -2 (STATUS_MIGRATE_ERROR).
        if (migratePackage.containsKey(packageName)) {
            migratePackage.remove(packageName);
            saveMigratePackageConfig();
            if (Configuration.NATIVE_64BIT_SUPPORT) {
                DAARM64Helper.updateMigrateStatus(mContext, packageName, vuid, -2, true);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteUserNotificationChannelsAndGroups(packageName);
        }
    }


    /**
     * Channels and groups whose id starts with the host app's label are deleted; a package unknown
     * to the host only prints an error.
     */
    private void deleteUserNotificationChannelsAndGroups(String packageName) {
        Context context = mContext;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo applicationInfo = manager.getApplicationInfo(packageName, 0);
            String appName = applicationInfo.loadLabel(manager).toString();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannelGroup> channelGroups = notificationManager.getNotificationChannelGroups();
            for (NotificationChannelGroup group : channelGroups) {
                if (group.getId().startsWith(appName)) {
                    String groupId = group.getId();
                    notificationManager.deleteNotificationChannelGroup(groupId);
                }
            }
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getId().startsWith(appName)) {
                    String channelId = channel.getId();
                    notificationManager.deleteNotificationChannel(channelId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File layout: int USER_CONFIG_VERSION, int user count, then for each user the DAUser parcel,
     * an int package count and each package. Every key in mUsers must also have an mPackages
     * entry, or packages.size() throws; createUser, removeUser and loadPackageConfig keep the two
     * maps in step under the same lock.
     */
    private void savePackageConfig() {
        Parcel p = Parcel.obtain();
        try {
            p.writeInt(USER_CONFIG_VERSION);
            synchronized (mPackages) {
                p.writeInt(mUsers.size());
                for (int i = 0; i < mUsers.size(); i++) {
                    int vuid = mUsers.keyAt(i);
                    DAUser user = mUsers.valueAt(i);
                    Map<String, DAPackage> packages = mPackages.get(vuid);
                    user.writeToParcel(p, 0);
                    p.writeInt(packages.size());
                    for (DAPackage pkg : packages.values()) {
                        DAPackage.writeToPersistParcel(pkg, p);
                    }
                }
            }
            byte[] bytes = p.marshall();

            File config = LocalPackageService.getConfigPath(PACKAGE_CONFIG);
            try {
                // Mode "rws" writes content and metadata synchronously on every write call.
                RandomAccessFile raf = new RandomAccessFile(config.getPath(), "rws");
                raf.write(bytes);
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // The Parcel is recycled even when marshalling or writing throws.
            p.recycle();
        }
    }

    /**
     * Return value: -1 when the file does not exist or a full read fails, otherwise the version
     * stored in the file. A version newer than USER_CONFIG_VERSION is returned without loading any
     * user. An exception part way through keeps the users read so far and still returns the
     * version.
     */
    private int loadPackageConfig(Map<String, DAPackageParserCache> pkgInfos) {
        mUsers.clear();
        mPackages.clear();
        int version = -1;
        final File config = LocalPackageService.getConfigPath(PACKAGE_CONFIG);
        if (!config.exists()) {
            return version;
        } else {
            Parcel p = Parcel.obtain();
            try {
                FileInputStream is = new FileInputStream(config);
                byte[] bytes = new byte[(int) config.length()];
                int read = is.read(bytes);
                is.close();
                if (read != bytes.length) {
                    return version;
                }
                p.unmarshall(bytes, 0, bytes.length);
                p.setDataPosition(0);

                version = p.readInt();

                if (version > USER_CONFIG_VERSION) {
                    return version;
                }
                // An older file is always rewritten in the current format after loading.
                boolean needSave = version < USER_CONFIG_VERSION;
                Set<String> pluginPackages = mPluginPackageManagerService.getInstalledPackages();

                DeviceSet deviceSet = null;
                // Only version 1 files need the host's device identifiers to upgrade each user
                // record.
                if (version == 1 && needSave) {
                    deviceSet = new DeviceSet(mContext);
                }
                int userCount = p.readInt();
                // The loop index only counts users; each user's own uid is the map key, so the ids
                // may be sparse, for example {0, 2}.
                for (int vuid = 0; vuid < userCount; vuid++) {
                    DAUser user = DAUser.readUser(p, version, deviceSet);
                    int packageCount = p.readInt();
                    Map<String, DAPackage> packages = new HashMap<>();
                    for (int i = 0; i < packageCount; i++) {
                        DAPackage pkg = DAPackage.createFromPersistParcel(p, version);
                        if (pkg.customDex && !pkg.isPlugin) {
                            pkg.customDex = shouldCustomDex(mContext.getPackageManager().getApplicationInfo(pkg.packageName, 0), pkg.customDex);
                        }
                        // Plugin entries whose APK the plugin service no longer holds, and
                        // host-app entries absent from the parser cache, are dropped here, and the
                        // shortened file is saved.
                        if (pkg.isPlugin) {
                            if (pluginPackages.contains(pkg.packageName)) {
                                packages.put(pkg.packageName, pkg);
                            } else {
                                needSave = true;
                            }
                        } else {
                            if (!pkgInfos.containsKey(pkg.packageName)) {
                                needSave = true;
                            } else {
                                packages.put(pkg.packageName, pkg);
                            }
                        }
                    }

                    // With GMS present, each user's advertising id is reconciled with the one
                    // stored in that user's GMS data, and a save is forced if it changed.
                    if (pkgInfos.containsKey("com.google.android.gms")) {
                        needSave = updateUserAdId(user) | needSave;
                    }
                    mPackages.put(user.uid, packages);
                    mUsers.put(user.uid, user);
                }
                if (needSave) {
                    savePackageConfig();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                p.recycle();
            }
        }
        return version;
    }

    /**
     * Keeps the stored customDex value except on a non-64-bit device, for an app without a source
     * path, or for a system app that has received an update, where it returns false.
     */
    private boolean shouldCustomDex(ApplicationInfo appInfo, boolean originalCustomDex) {
        if (appInfo != null) {
            if (MachineUtils.is64BitDevice() && appInfo.publicSourceDir != null) {
                if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo
                        .FLAG_UPDATED_SYSTEM_APP)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return originalCustomDex;
    }

    /**
     * Plugins not recorded for any user are uninstalled, and a removal is broadcast for all users
     * (-1).
     */
    private void clearUnusedPluginPackage() {
        Set<String> pluginPackages = mPluginPackageManagerService.getInstalledPackages();
        if (pluginPackages.size() > 0) {
            Set<String> usedPackages = new HashSet<>();
            synchronized (mPackages) {

                for (int i = 0; i < mPackages.size(); i++) {
                    Map<String, DAPackage> packages = mPackages.valueAt(i);
                    if (packages != null) {
                        for (DAPackage pak : packages.values()) {
                            if (pak.isPlugin) {
                                usedPackages.add(pak.packageName);
                            }
                        }
                    }
                }
            }

            Iterator<String> iterator = pluginPackages.iterator();
            while (iterator.hasNext()) {
                String pluginPackage = iterator.next();
                if (!usedPackages.contains(pluginPackage)) {
                    iterator.remove();
                    if (mPluginPackageManagerService.uninstallPackage(pluginPackage)) {
                        broadcastPluginPackage(-1, pluginPackage, PACKAGE_REMOVE, true);
                    }
                    removeDexOverride(LocalPackageService.getPluginSourcePath(pluginPackage));
                }
            }
        }
    }

    /**
     * A plugin is read from the plugin service. For a host app, "not found" does nothing, while
     * any other error tells callbacks to drop their whole cache.
     */
    private void updatePackageInfoChanged(String packageName, boolean isPlugin) {
        if (isPlugin) {
            PackageInfo packageInfo = getPluginPackageInfo(-1, null, packageName, 0);
            if (packageInfo != null) {
                Iterator<IPackageCacheInfoCallback> iterator = mPackageCacheInfoCallbacks.iterator();
                synchronized (mPackageCacheInfoCallbacks){
                    while (iterator.hasNext()){
                        IPackageCacheInfoCallback packageCacheInfoCallback = iterator.next();
                        try {
                            packageCacheInfoCallback.onPackageInfoChanged(packageInfo,packageName,true);
                        }catch (DeadObjectException e){
                            iterator.remove();
                        }catch (RemoteException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            PackageInfo packageInfo = null;
            boolean isError = false;
            try {
                packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
            } catch (Throwable e) {
                Iterator<IPackageCacheInfoCallback> iterator = mPackageCacheInfoCallbacks.iterator();
                synchronized (mPackageCacheInfoCallbacks){
                    while (iterator.hasNext()){
                        IPackageCacheInfoCallback packageCacheInfoCallback = iterator.next();
                        try {
                            packageCacheInfoCallback.onPackageCacheInvalidated();
                        }catch (DeadObjectException e1){
                            iterator.remove();
                        }catch (RemoteException e1){
                            e1.printStackTrace();
                        }
                    }
                }
                isError = true;
            }
            if (!isError && packageInfo != null) {
                mPackageManager.updatePackageInfo(packageInfo, packageName, false);
                Iterator<IPackageCacheInfoCallback> iterator = mPackageCacheInfoCallbacks.iterator();
                synchronized (mPackageCacheInfoCallbacks){
                    while (iterator.hasNext()){
                        IPackageCacheInfoCallback packageCacheInfoCallback = iterator.next();
                        try {
                            packageCacheInfoCallback.onPackageInfoChanged(packageInfo,packageName,false);
                        }catch (DeadObjectException e){
                            iterator.remove();
                        }catch (RemoteException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Before Lollipop, and for plugins, nothing happens. The 64-bit and dex state is computed once
     * and applied to every user's copy.
     */
    private void onPhoneAppUpdate(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (!mPluginPackageManagerService.isPluginPackage(packageName)) {
            ApplicationInfo appInfo;
            try {
                //noinspection deprecation
                appInfo = mPackageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            synchronized (mPackages) {
                try {
                    Boolean native64Bit = null;
                    Boolean customDex = null;
                    for (int i = 0; i < mPackages.size(); i++) {
                        int vuid = mPackages.keyAt(i);
                        DAPackage daPack = mPackages.valueAt(i).get(appInfo.packageName);
                        if (daPack != null) {
                            if (native64Bit == null) {
                                native64Bit = isNative64Bit(appInfo);
                                if (native64Bit) {
                                    extractLibrariesIfNeeded(appInfo, Build.SUPPORTED_32_BIT_ABIS, Build.SUPPORTED_32_BIT_ABIS[0]);
                                }
                            }
                            if (customDex == null) {
                                customDex = extractOatIfNeeded(appInfo);
                            }
                            daPack.native64Bit = native64Bit;
                            daPack.customLibraries = daPack.native64Bit && !Configuration.NATIVE_64BIT_SUPPORT;
                            daPack.customDex = customDex;
                            if (daPack.customDex && !Configuration.NATIVE_64BIT_SUPPORT) {
                                addPreloadDexOverride(appInfo);
                            } else if (daPack.native64Bit) {
                                add32BitDexOverride(appInfo);
                            } else {
                                removeDexOverride(appInfo.publicSourceDir);
                            }
                            linkLibrary(vuid, daPack);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            scheduleSave();
        }
    }

    private void reInstallHostPackage(boolean broadcastPluginPkg) {
        Set<String> hostPackages = mPluginPackageManagerService.getNeedReInstallHostPackages();

        boolean changed = false;
        changed = reInstallPhoneApp(hostPackages, broadcastPluginPkg) | changed;

        if (changed) {
            scheduleSave();
        }
    }

    /**
     * Entries are removed from every user first, so the clone install that follows is not rejected
     * as already present. Each affected user is stopped once at the end.
     */
    private boolean reInstallPhoneApp(Set<String> pluginPackages, boolean broadcastPluginPkg) {
        boolean changed = false;
        if (pluginPackages.size() > 0) {
            Set<Integer> vuids = new HashSet<>();
            Map<String, List<Integer>> pluginOfUids = new HashMap<>();
            synchronized (mPackages) {
                for (String pluginPackage : pluginPackages) {
                    for (int i = 0; i < mPackages.size(); i++) {
                        int vuid = mPackages.keyAt(i);
                        Map<String, DAPackage> packages = mPackages.valueAt(i);
                        if (packages != null) {
                            if (packages.remove(pluginPackage) != null) {
                                List<Integer> uids = pluginOfUids.get(pluginPackage);
                                if (uids == null) {
                                    uids = new ArrayList<>();
                                    pluginOfUids.put(pluginPackage, uids);
                                }
                                uids.add(vuid);
                                vuids.add(vuid);
                            }
                        }
                    }
                }
            }
            for (String pluginPackage : pluginOfUids.keySet()) {
                List<Integer> uids = pluginOfUids.get(pluginPackage);
                mPluginPackageManagerService.uninstallPackage(pluginPackage);
                removeDexOverride(LocalPackageService.getPluginSourcePath(pluginPackage));
                for (Integer vuid : uids) {
                    installPackage(vuid, pluginPackage, null, "", 0, false, false, false);
                }
                broadcastPluginPackage(-1, pluginPackage, PACKAGE_PLUGIN_UPGRADE_PHONE_APP, broadcastPluginPkg);
            }
            for (Integer vuid : vuids) {
                mActivityManager.stopUser(vuid);
            }
            changed = pluginOfUids.size() > 0;
        }
        return changed;
    }

    /**
     * Gathers host app info and the sets of newly installed and updated packages from the parser
     * cache, loads the config, then refreshes dex and library state. Called only from the
     * constructor, before any other thread can reach this instance.
     */
    private void parsePackagesLocked(boolean scanPlugins) {
        boolean needSave = false;
        Map<String, ApplicationInfo> appInfos = new HashMap<>();
        Set<String> updatePackages = new HashSet<>();
        Set<String> installedPackages = new HashSet<>();

        Map<String, DAPackageParserCache> pkgInfos = mDAPackageParserCacheManager.getPackageCacheMap(1, appInfos, installedPackages, updatePackages);

        int version = loadPackageConfig(pkgInfos);

        // disableStaticComponents is taken from the manifest cache, not from the config file, so
        // manifest changes take effect on every start.
        for (int i = 0; i < mPackages.size(); i++) {
            Set<Map.Entry<String, DAPackage>> entrys = mPackages.valueAt(i).entrySet();
            for (Map.Entry<String, DAPackage> entry : entrys) {
                try {
                    String packageName = entry.getKey();
                    DAPackage daPackage = entry.getValue();
                    DAPackageParserCache daPackageParserCache = pkgInfos.get(packageName);
                    if (daPackageParserCache != null) {
                        daPackage.disableStaticComponents = daPackageParserCache.disableStaticComponents;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Configs below version 10, or up to 13 on O_MR1 and later, force a full rebuild: every
        // plugin counts as updated and every other host app as newly installed, so all libraries
        // and dex files are produced again.
        if (version < 10 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && version <= 13)) {
            mPluginPackageManagerService.removeDeprecatedPluginLibrary();
            updatePackages.clear();
            updatePackages.addAll(mPluginPackageManagerService.getInstalledPackages());
            installedPackages.clear();
            for (String pkgName : appInfos.keySet()) {
                if (!updatePackages.contains(pkgName)) {
                    installedPackages.add(pkgName);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            needSave = updateDexAndLibrariesIfNeeded(appInfos, installedPackages) | needSave;
        }
        needSave = mPluginPackageManagerService.updateDexAndLibrariesIfNeeded(mPackages, appInfos, updatePackages) | needSave;
        // A scan on Lollipop and later recomputes customLibraries for 64-bit host clones from
        // NATIVE_64BIT_SUPPORT and always forces a save.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanPlugins) {
            for (int i = 0; i < mPackages.size(); i++) {
                Map<String, DAPackage> packages = mPackages.valueAt(i);
                for (DAPackage pak : packages.values()) {
                    if (pak.native64Bit && !pak.isPlugin) {
                        pak.customLibraries = !Configuration.NATIVE_64BIT_SUPPORT;
                    }
                }
            }
            needSave = true;
        }
        if (needSave) {
            scheduleSave();
        }
        // Dex overrides are kept in memory only, so they are rebuilt here on every start; with
        // native 64-bit support none are added at load.
        if (!Configuration.NATIVE_64BIT_SUPPORT) {
            for (int i = 0; i < mPackages.size(); i++) {
                Map<String, DAPackage> packages = mPackages.valueAt(i);
                for (DAPackage pak : packages.values()) {
                    ApplicationInfo info = appInfos.get(pak.packageName);
                    if (pak.customDex) {
                        addPreloadDexOverride(info);
                    } else if (pak.native64Bit) {
                        add32BitDexOverride(info);
                    } else {
                        removeDexOverride(info.publicSourceDir);
                    }
                }
            }
        }
    }

    /**
     * Unpacks the vdex into outputDir/dex, zips the result into oatdex.zip, pre-creates
     * oatdex.odex and runs dex2oat on it with verify-none. Returns the vdex2dex result, above 0 on
     * success; it becomes 0 if zipping or compiling throws.
     */
    private int vdexParse(File vdexFile, File outputDir) {
        int result = 0;
        {
            File unvdexDir = new File(outputDir, "dex");

            if (unvdexDir.exists() || unvdexDir.mkdirs()) {
                result = Vdex2DexUtils.vdex2dex(vdexFile.getAbsolutePath(), unvdexDir.getAbsolutePath());
                if (result > 0) {
                    try {
                        List<File> dexFiles = new ArrayList<>();
                        File[] listResult = unvdexDir.listFiles();
                        if (listResult != null && listResult.length > 0) {
                            dexFiles.addAll(Arrays.asList(listResult));
                        }
                        File zipFile = new File(outputDir, "oatdex.zip");
                        File odexFile = new File(outputDir, "oatdex.odex");
                        int zipResult = Vdex2DexUtils.zipFiles(dexFiles, zipFile);
                        if (zipResult == 0) {
                            throw new Exception("vdexParse zipFiles error");
                        } else {
                            String cmdLine = String.format("dex2oat --dex-file=%1$s --oat-file=%2$s --compiler-filter=verify-none",
                                    zipFile.getAbsolutePath(), odexFile.getAbsolutePath());
                            if (!odexFile.createNewFile()) {
                                throw new UnsupportedOperationException("can't pre create odex file for vdexFile:" + vdexFile.getAbsoluteFile());
                            }
                            Runtime.getRuntime().exec(cmdLine).waitFor();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = 0;
                    } finally {
                        File[] listResult = unvdexDir.listFiles();
                        for (int i = 0; i < listResult.length; i++) {
                            listResult[i].delete();
                        }
                        unvdexDir.delete();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs only on O_MR1 and later, on a 64-bit device without native 64-bit support, and does
     * nothing when a 32-bit vdex for the jar already exists.
     */
    private void dex2oatFrameworkForAndroidOPlus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && MachineUtils.is64BitDevice()) {
            if (Configuration.NATIVE_64BIT_SUPPORT) {
                return;
            }

            SharedPreferences preferences = DAApplication.getEnginePreference();
            String arch = MachineUtils.getProcessAbi();
            boolean isX86 = arch.contains("x86");
            File frameworkJarFile = new File("/system/framework/" + "com.android.location.provider.jar");
            File frameworkVdexFile = new File(String.format("/system/framework/oat/%s/%s/",
                    isX86 ? "x86" : "arm",
                    frameworkJarFile.getName().replace(".jar", ".vdex")));
            File frameworkUnvdexDir = new File(String.format("/data/data/%s/%s/%s/%s",
                    DAClient.getCorePackage(),
                    Configuration.HOST_ROOT_PATH, "vdex2dex", frameworkVdexFile.getName()));
            if (frameworkJarFile.exists()) {
                if (frameworkVdexFile.exists()) {
                    return;
                }

                boolean hasClasses = false;
                {
                    ZipFile apkFile = null;
                    try {
                        apkFile = new ZipFile(frameworkJarFile.getAbsolutePath());
                        Enumeration<? extends ZipEntry> entries = apkFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry zipEntry = entries.nextElement();
                            if (!zipEntry.isDirectory()) {
                                if ("classes.dex".equals(zipEntry.getName())) {
                                    hasClasses = true;
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (apkFile != null) {
                            try {
                                apkFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The build time stored in preferences marks output from an earlier run of this
                // same system build; in that case only the override is registered and nothing is
                // regenerated.
                if (preferences.getLong("ps.build.date.utc", 0) == Build.TIME) {
                    File targetDir = new File(frameworkUnvdexDir.getPath().replace(".vdex", ""));
                    if (!hasClasses) {
                        File oatFile = new File(targetDir, "oatdex.odex");
                        File zipFile = new File(targetDir, "oatdex.zip");
                        mDexOverrides.put(frameworkJarFile.getAbsolutePath(),
                                new DADexOverride(frameworkJarFile.getAbsolutePath(), zipFile.getAbsolutePath(), oatFile.getAbsolutePath(), null));
                        return;
                    } else {
                        mDexOverrides.put(frameworkJarFile.getAbsolutePath(),
                                new DADexOverride(frameworkJarFile.getAbsolutePath(), frameworkJarFile.getAbsolutePath(), frameworkUnvdexDir.getAbsolutePath(), null));
                        return;
                    }
                }

                // A jar without classes.dex is recovered from the 64-bit vdex; a jar with
                // classes.dex is compiled directly into frameworkUnvdexDir.
                if (!hasClasses) {
                    frameworkVdexFile = new File(String.format("/system/framework/oat/%s/%s/",
                            isX86 ? "x86_64" : "arm64",
                            frameworkJarFile.getName().replace(".jar", ".vdex")));
                    if (frameworkVdexFile.exists()) {
                        File targetDir = new File(frameworkUnvdexDir.getPath().replace(".vdex", ""));
                        if (!targetDir.exists()) {
                            targetDir.mkdirs();
                        } else {
                            File[] files = targetDir.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    if (file.isFile()) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                        int result = vdexParse(frameworkVdexFile, targetDir);
                        if (result > 0) {
                            File oatFile = new File(targetDir, "oatdex.odex");
                            File zipFile = new File(targetDir, "oatdex.zip");
                            mDexOverrides.put(frameworkJarFile.getAbsolutePath(),
                                    new DADexOverride(frameworkJarFile.getAbsolutePath(), zipFile.getAbsolutePath(), oatFile.getAbsolutePath(), null));
                        }
                    }
                } else {
                    File targetDir = new File(frameworkUnvdexDir.getPath().replace(".vdex", ""));
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    } else {
                        File[] files = targetDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.isFile()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    // File length is used as a change detector: loadDex may rewrite the oat file.
                    // A header without verify-none, a file that is still empty, or a changed
                    // length causes a rebuild.
                    long oatFileLength = frameworkUnvdexDir.length();
                    try {
                        DexFile dexFile = DexFile.loadDex(frameworkJarFile.getAbsolutePath(), frameworkUnvdexDir.getAbsolutePath(), 0);
                        dexFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long newOatFileLength = frameworkUnvdexDir.length();
                    String oatDescrp = OatFile.getCommandLine(frameworkUnvdexDir);
                    if (oatDescrp != null && oatDescrp.indexOf("verify-none") < 0 || (newOatFileLength == 0 && oatFileLength == 0)
                            || newOatFileLength != oatFileLength) {
                        String cmdLine = String.format("dex2oat --dex-file=%1$s --oat-file=%2$s --compiler-filter=verify-none",
                                frameworkJarFile.getAbsolutePath(), frameworkUnvdexDir.getAbsolutePath());
                        try {
                            Runtime.getRuntime().exec(cmdLine).waitFor();
                            mDexOverrides.put(frameworkJarFile.getAbsolutePath(),
                                    new DADexOverride(frameworkJarFile.getAbsolutePath(), frameworkJarFile.getAbsolutePath(), frameworkUnvdexDir.getAbsolutePath(), null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Stored last, so after a system update the next start regenerates once.
            preferences.edit().putLong("ps.build.date.utc", Build.TIME).commit();
        }
    }

    /**
     * For each newly installed host app the 64-bit and custom-dex state is computed once and
     * copied to every user that holds it; true is returned when any stored flag changed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean updateDexAndLibrariesIfNeeded(Map<String, ApplicationInfo> appInfos, Set<String> installedPackages) {
        boolean update = false;
        for (String packageName : installedPackages) {
            Boolean native64Bit = null;
            Boolean customDex = null;
            for (int i = 0; i < mPackages.size(); i++) {
                ApplicationInfo appInfo = appInfos.get(packageName);
                DAPackage daPack = mPackages.valueAt(i).get(packageName);
                if (daPack != null && !daPack.isPlugin) {
                    if (native64Bit == null) {
                        native64Bit = isNative64Bit(appInfo);
                        if (native64Bit) {
                            extractLibrariesIfNeeded(appInfo, Build.SUPPORTED_32_BIT_ABIS, Build.SUPPORTED_32_BIT_ABIS[0]);
                        }
                    }
                    if (customDex == null) {
                        customDex = extractOatIfNeeded(appInfo);
                    }
                    if (!update) {
                        update = daPack.native64Bit != native64Bit || daPack.customDex != customDex;
                    }
                    daPack.native64Bit = native64Bit;
                    daPack.customLibraries = daPack.native64Bit && !Configuration.NATIVE_64BIT_SUPPORT;
                    daPack.customDex = customDex;
                }
            }
        }
        // Existing custom-dex outputs of unchanged packages are checked. Each is kept only when
        // its header names verify-none and loadDex left its length unchanged; otherwise it is
        // deleted and rebuilt.
        if (MachineUtils.is64BitDevice() && !Configuration.NATIVE_64BIT_SUPPORT) {
            for (int i = 0; i < mPackages.size(); i++) {
                Map<String, DAPackage> packages = mPackages.valueAt(i);
                for (DAPackage daPack : packages.values()) {
                    if (installedPackages.contains(daPack.packageName)) {
                        continue;
                    }
                    if (daPack.customDex) {
                        File oatZipFile = new File(String.format("%s%s", LocalPackageService.getOatDexDir(daPack.packageName),
                                "oatdex.zip"));
                        File oatOdexFile = new File(String.format("%s%s", LocalPackageService.getOatDexDir(daPack.packageName),
                                "oatdex.odex"));
                        if (oatZipFile.exists()) {
                            // Despite the name, this holds the odex file length, not a time.
                            long oatModifyTime = oatOdexFile.length();
                            String description = OatFile.getCommandLine(oatOdexFile);
                            try {
                                DexFile dexFile = DexFile.loadDex(oatZipFile.getAbsolutePath(), oatOdexFile.getAbsolutePath(), 0);
                                dexFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long newtOatModifyTime = oatOdexFile.length();

                            Object[] oatParams = new Object[]{oatOdexFile.getAbsolutePath(), description};

                            if (description != null) {
                                if (description.indexOf("verify-none") >= 0 && newtOatModifyTime == oatModifyTime) {
                                    continue;
                                } else {
                                    //删除旧文件
                                    oatOdexFile.delete();

                                    String cmd = String.format("dex2oat --dex-file=%1$s --oat-file=%2$s --compiler-filter=verify-none",
                                            oatZipFile.getAbsolutePath(), oatOdexFile.getAbsolutePath());
                                    try {
                                        Runtime.getRuntime().exec(cmd).waitFor();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        return update;
    }

    /**
     * One override per APK path: the key is publicSourceDir, so a later override for the same APK
     * replaces this one.
     */
    private void addPreloadDexOverride(ApplicationInfo appInfo) {
        String zipPath = String.format("%s%s", LocalPackageService.getOatDexDir(appInfo.packageName), "oatdex.zip");
        String oatPath = String.format("%s%s", LocalPackageService.getOatDexDir(appInfo.packageName), "oatdex.odex");
        mDexOverrides.put(appInfo.publicSourceDir, new DADexOverride(appInfo.publicSourceDir, zipPath, oatPath, null));
    }

    /**
     * For example "/x/plugin.apk" gives "/x/plugin.dex"; replace changes every ".apk" in the path.
     * A 64-bit dex path is added only with native 64-bit support.
     */
    private void addPluginDexOverride(String pluginPackage) {
        String srcPath = LocalPackageService.getPluginSourcePath(pluginPackage);
        String oatPath = srcPath.replace(".apk", ".dex");
        String oatPath64 = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Configuration.NATIVE_64BIT_SUPPORT) {
            oatPath64 = LocalPackageService.getPlugin64SourcePath(pluginPackage).replace(".apk", ".dex");
        }
        mDexOverrides.put(srcPath, new DADexOverride(srcPath, srcPath, oatPath, oatPath64));
    }

    private void add32BitDexOverride(ApplicationInfo appInfo) {
        String arch = MachineUtils.getProcessAbi();
        String dexArch;
        if (arch.contains("arm")) {
            dexArch = "arm";
        } else if (arch.contains("x86")) {
            dexArch = "x86";
        } else {
            // An ABI that is neither arm nor x86 gets no override at all.
            return;
        }
        File apkFile = new File(appInfo.publicSourceDir);
        File cacheFile = new File(String.format(Locale.ENGLISH, "/data/dalvik-cache/%s/%s@classes.dex", dexArch,
                appInfo.publicSourceDir.substring(1).replace('/', '@')));
        // replace("apk", "odex") changes every "apk" in the file name, so "base.apk" becomes
        // "base.odex".
        File odexFile1 = new File(String.format(Locale.ENGLISH, "%s/%s/%s", apkFile.getParent(), dexArch,
                apkFile.getName().replace("apk", "odex")));
        File odexFile2 = new File(String.format(Locale.ENGLISH, "%s/oat/%s/%s", apkFile.getParent(), dexArch,
                apkFile.getName().replace("apk", "odex")));
        if (!cacheFile.exists() && !odexFile2.exists() && !odexFile1.exists()) {
            File localOdexDir = new File(LocalPackageService.getOatDexDir(appInfo.packageName));
            if (!localOdexDir.exists()) {
                localOdexDir.mkdirs();
            }
            String oatPath = String.format("%s%s", LocalPackageService.getOatDexDir(appInfo.packageName), "oatdex.odex");
            mDexOverrides.put(appInfo.publicSourceDir, new DADexOverride(appInfo.publicSourceDir, appInfo.publicSourceDir, oatPath, null));
        }
    }

    private void removeDexOverride(String packagePath) {
        mDexOverrides.remove(packagePath);
    }

    /**
     * mVersion is bumped at once, so getInstalledPackages callers see the change before the file
     * is written. Only one delayed save is queued at a time.
     */
    private void scheduleSave() {
        synchronized (mPackages) {
            mVersion++;
            if (!mHandler.hasMessages(MESSAGE_SAVE)) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_SAVE, SAVE_INTERVAL);
            }
        }
    }

    /**
     * Does nothing when no save is pending. On the main thread it writes at once; elsewhere it
     * queues the save without the 5 second delay.
     */
    public void forceSaveUserPackage() {
        if (mHandler.hasMessages(MESSAGE_SAVE)) {
            mHandler.removeMessages(MESSAGE_SAVE);
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                savePackageConfig();
            } else {
                mHandler.sendEmptyMessage(MESSAGE_SAVE);
            }
        }
    }

    /**
     * Disabled components are fetched too, so per-user settings can be applied first; a disabled
     * entry is then dropped unless requested, except an activity alias (targetActivity set).
     */
    public List<ResolveInfo> queryIntentActivities(int vuid, Intent intent, int flags) {
        List<ResolveInfo> resolList;
        if (intent == null) {
            resolList = Collections.emptyList();
        } else {
            boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
            flags |= PackageManager.GET_DISABLED_COMPONENTS;
            resolList = mPackageManager.queryIntentActivities(intent, flags);
            if (resolList != null) {
                fixResolveInfo(vuid, resolList);
                Iterator<ResolveInfo> iterator = resolList.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    if (!includeDisable && !resolveInfo.activityInfo.enabled && resolveInfo.activityInfo.targetActivity == null) {
                        iterator.remove();
                    }
                }
            }
        }
        return resolList;
    }

    /**
     * True for any package recorded in the user, plugin or clone.
     */
    public boolean isPluginPackage(int vuid, String packageName) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages == null) {
                return false;
            }
            return packages.containsKey(packageName);
        }
    }

    public ResolveInfo resolveIntent(int vuid, Intent intent, int flags) {
        List<ResolveInfo> resolveResult = queryIntentActivities(vuid, intent, flags);
        return resolveResult != null && resolveResult.size() > 0 ? resolveResult.get(0) : null;
    }

    public List<ResolveInfo> queryIntentServices(int vuid, Intent intent, int flags) {
        boolean includeDisable = (flags & PackageManager.GET_DISABLED_COMPONENTS) != 0;
        flags |= PackageManager.GET_DISABLED_COMPONENTS;
        List<ResolveInfo> resolveList = mPackageManager.queryIntentServices(vuid, intent, flags);
        if (resolveList != null) {
            fixResolveInfo(vuid, resolveList);
            Iterator<ResolveInfo> iterator = resolveList.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                if (!includeDisable && !resolveInfo.serviceInfo.enabled) {
                    iterator.remove();
                }
            }
        }
        return resolveList;
    }

    public ResolveInfo resolveService(int vuid, Intent intent, int flags) {
        List<ResolveInfo> resolveResult = queryIntentServices(vuid, intent, flags);
        return resolveResult != null && resolveResult.size() > 0 ? resolveResult.get(0) : null;
    }

    /**
     * hookUid and sameGroupPackages are set only when the caller's shared user id is in
     * FORGE_UID_GROUPS; the set lists this user's packages with that same id.
     */
    @Override
    public DACapabilities getCapabilities(int vuid, String callingPackage, String processName) {
        Map<String, DAPackageParserCache> packageInfoMap = mDAPackageParserCacheManager.getPackageCacheMap(
                1, null, null, null);
        DAPackageParserCache packageInfo = packageInfoMap.get(callingPackage);
        long features = 0;
        String hookUid = null;
        if (WhiteLists.FULL_REDIRECTIONS.contains(callingPackage)) {
            features |= 1;
        }

        if (WhiteLists.GMS_BG_PKG_LIST.contains(callingPackage)) {
            features |= 4;
            if (DAGMSOptimizer.isPersistentProcess(processName)) {
                features |= 8;
            }
        }

        if ("com.phantom".equals(callingPackage)) {
            features |= 8;
        }

        // packages sharing a forged uid group
        Set<String> sameGroupPackages = null;
        Map<String, DAPackage> packages = mPackages.get(vuid);
        if (packageInfo != null
                && packageInfo.shareUserId != null && WhiteLists.FORGE_UID_GROUPS.contains(packageInfo.shareUserId)) {
            features |= 2;
            hookUid = packageInfo.shareUserId;
            sameGroupPackages = new HashSet<>();
            synchronized (mPackages) {
                for (String pkg : packages.keySet()) {
                    DAPackageParserCache pkgInfoCache = packageInfoMap.get(pkg);
                    if (pkgInfoCache != null && hookUid.equals(pkgInfoCache.shareUserId)) {
                        sameGroupPackages.add(pkg);
                    }
                }
            }
        }

        DAPackage daPackage = packages.get(callingPackage);
        if (daPackage != null && daPackage.useSystemIds) {
            features |= DACapabilities.CAP_USE_SYSTEM_IDS;
        }

        return new DACapabilities(features, hookUid, sameGroupPackages);
    }

    public boolean isLockedPackage(String packageName) {
        return mPluginPackageManagerService.isLockedPackage(packageName);
    }

    private void sendUpdateShareComponent(String packageName) {
        Message message = Message.obtain();
        message.what = MSG_UPDATE_SHARE_COMPONENT;
        message.obj = packageName;
        mBackgroudHanlder.sendMessage(message);
    }

    /**
     * A hot-share app has its own component, enabled while any user holds it. The shared "remain"
     * component is enabled when an installed app handles ACTION_SEND, and disabled only when no
     * installed non-hot app still does.
     */
    private void updateShareComponent(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        PackageManager packageManager = mContext.getPackageManager();

        boolean isInstalled = false;
        int[] vuids = getUsers();
        if (vuids != null) {
            for (int vuid : vuids) {
                if (isPluginPackage(vuid, packageName)) {
                    isInstalled = true;
                    break;
                }
            }
        }

        if (Configuration.HOT_SHARE_APPS.containsKey(packageName)) {
            ComponentName cn = new ComponentName(mContext.getPackageName(), "parallel.share_" + packageName);
            packageManager.setComponentEnabledSetting(cn, isInstalled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return;
        }

        ComponentName cn = new ComponentName(mContext.getPackageName(), "parallel.share_remain.apps");
        boolean remainAppEnable = packageManager.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (isInstalled) {
            if (!remainAppEnable) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(packageName);
                intent.setType("*/*");
                try {
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                    if (resolveInfos != null && resolveInfos.size() > 0) {
                        if (!remainAppEnable) {
                            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (remainAppEnable) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                boolean hasSharePlugins = false;
                try {
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                    if (resolveInfos != null && resolveInfos.size() > 0) {
                        for (ResolveInfo resolveInfo : resolveInfos) {
                            if (!Configuration.HOT_SHARE_APPS.containsKey(resolveInfo.activityInfo.packageName)) {
                                for (int vuid : vuids) {
                                    if (isPluginPackage(vuid, resolveInfo.activityInfo.packageName)) {
                                        hasSharePlugins = true;
                                        break;
                                    }
                                }
                            }
                            if (hasSharePlugins) {
                                break;
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (!hasSharePlugins) {
                    packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        }
    }

    public void notifyMarketPluginInstallStarted(PackageInstallInfo installInfo) {
        Message.obtain(mBackgroudHanlder, MSG_START_INSTALL_PLUGIN_BY_MARKET, installInfo).sendToTarget();
    }

    public void notifyMarketPluginPackageInstalling(PackageInstallInfo installInfo) {
        Message.obtain(mBackgroudHanlder, MSG_INSTALLING_PLUGIN_BY_MARKET, installInfo).sendToTarget();
    }

    public void notifyMarketPluginInstallResult(PackageInstallInfo installInfo) {
        Message.obtain(mBackgroudHanlder, MSG_INSTALL_PLUGIN_BY_MARKET_RESULT, installInfo).sendToTarget();
    }

    /**
     * The package name is read from the APK when the request did not carry one.
     */
    private void onMarketPluginPackageInstallStarted(PackageInstallInfo installInfo) {
        if (TextUtils.isEmpty(installInfo.packageName) && !TextUtils.isEmpty(installInfo.apkPath)) {
            File apkFile = new File(installInfo.apkPath);
            if (apkFile.isFile()) {
                DAPackageParser parser = DAPackageParser.parsePackage(null, installInfo.apkPath, 0);
                installInfo.packageName = parser.getPackageName();
            }
        }
        DAPackageInstallerObserver.getInstance().notifyMarketPackageInstallStarted(installInfo.vuid, installInfo.packageName);
    }

    /**
     * APKs under /data are moved rather than copied. The user is stopped but the app is not
     * started, and both observers are told.
     */
    private void onMarketPluginPackageInstalling(PackageInstallInfo installInfo) {
        int flags = 0;
        if (installInfo.apkPath.startsWith("/data")) {
            flags = FLAG_REPLACE_INSTALL | FLAG_MOVE_SRC_APK;
        } else {
            flags = FLAG_REPLACE_INSTALL;
        }
        int resultCode = installPackage(installInfo.vuid, null, installInfo.apkPath, installInfo.installer,
                flags, true, true, false);
        if (installInfo.observer2 != null) {
            try {
                installInfo.observer2.onPackageInstalled(installInfo.packageName, resultCode, "", null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (installInfo.observer != null) {
            try {
                installInfo.observer.packageInstalled(installInfo.packageName, resultCode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void onMarketPluginPackageInstallResult(PackageInstallInfo installInfo) {
        DAPackageInstallerObserver.getInstance().notifyMarketPackageInstallResult(
                installInfo.vuid, installInfo.packageName, installInfo.resultCode);

    }

    private void onGetPackageSize(GetPackageSize getPackageSize) {
        getPackageSize.getAndBroadcast();
    }

    /**
     * A component whose package is not in the user is passed with a null record.
     */
    private void fixResolveInfo(int vuid, List<ResolveInfo> resolveInfos) {
        synchronized (mPackages) {
            Map<String, DAPackage> packages = mPackages.get(vuid);
            if (packages != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    if (resolveInfo.activityInfo != null) {
                        LocalPackageService.fixComponentInfoLocked(vuid, packages.get(resolveInfo.activityInfo.packageName), resolveInfo.activityInfo);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resolveInfo.providerInfo != null) {
                        LocalPackageService.fixComponentInfoLocked(vuid, packages.get(resolveInfo.providerInfo.packageName), resolveInfo.providerInfo);
                    }

                    if (resolveInfo.serviceInfo != null) {
                        LocalPackageService.fixComponentInfoLocked(vuid, packages.get(resolveInfo.serviceInfo.packageName), resolveInfo.serviceInfo);
                    }
                }
            }
        }
    }

    /**
     * Observers are called from a snapshot, so they may register or unregister during the call.
     * isFromNewPackage means first-added, last-removed or upgrade, depending on type.
     */
    public void broadcastPluginPackage(final int vuid, final String packageName, final int type, final boolean isFromNewPackage) {
        mBackgroudHanlder.post(new Runnable() {
            @Override
            public void run() {
                List<DAPackageObserver> lists;
                synchronized (mPackageObservers) {
                    lists = new ArrayList<>(mPackageObservers);
                }
                for (int i = 0; i < lists.size(); i++) {
                    DAPackageObserver observer = lists.get(i);
                    if (type == PACKAGE_ADD) {
                        observer.onPluginPackageAdded(vuid, packageName, isFromNewPackage);
                    } else if (type == PACKAGE_REMOVE) {
                        observer.onPluginPackageRemoved(vuid, packageName, isFromNewPackage);
                    } else if (type == PACKAGE_REPLACE) {
                        observer.onPluginPackageReplaced(packageName);
                    } else if (type == PACKAGE_PLUGIN_UPGRADE_PHONE_APP) {
                        observer.onPluginAutoUpgradeSystemPackage(packageName, isFromNewPackage);
                    }
                }
            }
        });
    }

    /**
     * Any type other than PACKAGE_ADD is reported as a removal.
     */
    public void broadcastVirtualPackage(final int vuid, final String packageName, final int type) {
        mBackgroudHanlder.post(new Runnable() {

            @Override
            public void run() {
                List<DAPackageObserver> lists;
                synchronized (mPackageObservers) {
                    lists = new ArrayList<>(mPackageObservers);
                }
                for (int i = 0; i < lists.size(); i++) {
                    DAPackageObserver observer = lists.get(i);
                    if (type == PACKAGE_ADD) {
                        observer.onVirtualPackageAdded(vuid, packageName);
                    } else {
                        observer.onVirtualPackageRemoved(vuid, packageName);
                    }
                }
            }
        });
    }

    public void broadcastSystemPackage(final String packageName, final int type) {
        mBackgroudHanlder.post(new Runnable() {

            @Override
            public void run() {
                List<DAPackageObserver> lists;
                synchronized (mPackageObservers) {
                    lists = new ArrayList<>(mPackageObservers);
                }
                for (int i = 0; i < lists.size(); i++) {
                    DAPackageObserver observer = lists.get(i);
                    if (type == PACKAGE_ADD) {
                        observer.onSystemPackageAdded(packageName);
                    } else if (type == PACKAGE_REMOVE) {
                        observer.onSystemPackageRemoved(packageName);
                    } else if (type == PACKAGE_REPLACE) {
                        observer.onSystemPackageReplaced(packageName);
                    }
                }
            }
        });
    }

    /**
     * An unknown user counts as set up.
     */
    public boolean gmsSetupCompleted(int vuid) {
        synchronized (mPackages) {
            DAUser user = mUsers.get(vuid);
            return user == null || user.gmsSetupCompleted;
        }
    }

    public void setGMSSetupCompleted(int vuid) {
        synchronized (mPackages) {
            DAUser user = mUsers.get(vuid);
            if (user != null) {
                user.gmsSetupCompleted = true;
            }
        }
        scheduleSave();
    }

    public boolean isPackageStopped(int vuid, String packageName) {
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap != null) {
                DAPackage dapack = pkgmap.get(packageName);
                if (dapack != null) {
                    return dapack.stopped;
                }
            }
        }
        return false;
    }

    /**
     * Returns the previous value, or false when the package is unknown.
     */
    public boolean setPackageStopState(int vuid, String packageName, boolean stopped) {
        boolean oldStopped = false;
        boolean changed = false;
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            if (pkgmap != null) {
                DAPackage dapack = pkgmap.get(packageName);
                if (dapack != null) {
                    oldStopped = dapack.stopped;
                    dapack.stopped = stopped;
                    changed = oldStopped != stopped;
                }
            }
        }
        if (changed) {
            scheduleSave();
        }
        return oldStopped;
    }

    @Override
    public boolean isPhantomPackage(String packageName) {
        return mPluginPackageManagerService.isPhantomPackage(packageName);
    }

    public DAPackage getPackage(int vuid, String packageName) {
        synchronized (mPackages) {
            Map<String, DAPackage> pkgmap = mPackages.get(vuid);
            DAPackage daPackage = null;
            if (pkgmap != null) {
                daPackage = pkgmap.get(packageName);
            }
            return daPackage;
        }
    }

    /**
     * Unlike package events, user events run synchronously while holding the observer lock.
     */
    private void broadcastUser(final int vuid, final boolean isAdded) {
        synchronized (mUserObservers) {
            for (int i = 0; i < mUserObservers.size(); i++) {
                DAUserObserver observer = mUserObservers.get(i);
                if (isAdded) {
                    observer.onUserAdded(vuid);
                } else {
                    observer.onUserRemoved(vuid);
                }
            }
        }
    }

    /**
     * Candidates are system apps with code that have not been updated, plus listed apps when there
     * is no native 64-bit support. Returns false on a non-64-bit device, when the ABI is neither
     * arm nor x86, or when a 32-bit odex already sits next to the APK.
     */
    private boolean extractOatIfNeeded(ApplicationInfo appInfo) {
        if (!MachineUtils.is64BitDevice() || appInfo.publicSourceDir == null) {
            return false;
        }
        // a non-updated system app that declares code
        boolean extraDex = (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_HAS_CODE
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_HAS_CODE);
        boolean preload = !Configuration.NATIVE_64BIT_SUPPORT &&
                WhiteLists.isLeguSolidApp(appInfo.packageName);
        if (!extraDex && !preload) {
            return false;
        }
        String arch = MachineUtils.getProcessAbi();
        if (arch == null) {
            return false;
        }
        boolean isX86 = arch.contains("x86");
        boolean isArm = arch.contains("arm");
        // On M and later odex files live under an "oat/" subdirectory. For
        // "/system/app/Foo/Foo.apk" on arm that is "/system/app/Foo/oat/arm/Foo.odex", and then
        // "oat/arm64/Foo.odex".
        String odexRootPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "oat/" : "";
        if (!isX86 && !isArm) {
            return false;
        }
        String odexRelativePath = null;
        if (isX86) {
            odexRelativePath = odexRootPath + "x86/";
        } else if (isArm) {
            odexRelativePath = odexRootPath + "arm/";
        }
        File sourceOpFile = new File(appInfo.publicSourceDir);
        String odexFileName = sourceOpFile.getName().replace(".apk", ".odex");
        if (!sourceOpFile.exists() || new File(sourceOpFile.getParent(), odexRelativePath + odexFileName).exists()) {
            return false;
        }
        boolean containDex = false;
        // Only the system-app case scans for classes.dex; a listed app keeps containDex false and
        // always goes on to the 64-bit odex.
        if (extraDex) {
            ZipFile apkFile = null;
            try {
                apkFile = new ZipFile(appInfo.publicSourceDir);
                Enumeration<? extends ZipEntry> entries = apkFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    if (!zipEntry.isDirectory()) {
                        if ("classes.dex".equals(zipEntry.getName())) {
                            containDex = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (apkFile != null) {
                    try {
                        apkFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!containDex) {
            if (isX86) {
                odexRelativePath = odexRootPath + "x86_64/";
            } else if (isArm) {
                odexRelativePath = odexRootPath + "arm64/";
            }
            File odexFile = new File(sourceOpFile.getParent(), odexRelativePath + odexFileName);
            if (odexFile.exists()) {
                // The per-package oat directory is created or emptied of plain files, so no output
                // from an earlier run remains.
                File targetDir = new File(LocalPackageService.getOatDexDir(appInfo.packageName));
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                } else {
                    File[] files = targetDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                }
                // From O_MR1 on, dex is recovered from the matching .vdex; earlier releases
                // convert the .odex directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    int result = vdexParse(new File(odexFile.getParent(), odexFile.getName().replace(".odex", ".vdex")), targetDir);
                    return result > 0;
                } else {
                    int result = OatFile.oat2dex(odexFile, targetDir);
                    if (result > 0) {
                        File zipFile = new File(targetDir, "oatdex.zip");
                        File odexPath = new File(targetDir, "oatdex.odex");
                        String cmdLine = String.format("dex2oat --dex-file=%1$s --oat-file=%2$s --compiler-filter=verify-none",
                                zipFile.getAbsolutePath(), odexPath.getAbsolutePath());
                        try {
                            if (!odexPath.createNewFile()) {
                                throw new UnsupportedOperationException("can't pre create odex file");
                            }
                            // dex2oat is started here without waiting for it, and true is returned
                            // as soon as the process is launched.
                            Runtime.getRuntime().exec(cmdLine);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null primary ABI falls back to the device's first ABI, so on an arm64 device it counts as
     * 64-bit. Before Lollipop the field is absent and false is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isNative64Bit(ApplicationInfo appInfo) {
        boolean x8664 = false;
        Set<String> abi64Bit = null;
        try {
            abi64Bit = new HashSet<>(Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
        } catch (NoSuchFieldError ignored) {
            return false;
        }
        String primaryAbi = ApplicationInfoL.primaryCpuAbi.get(appInfo);
        x8664 = abi64Bit.contains(primaryAbi == null ? Build.SUPPORTED_ABIS[0] : primaryAbi);
        return x8664;
    }

    /**
     * Requires a 64-bit primary ABI and no secondary one; a null primary gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isOnlyNative64Bit(ApplicationInfo appInfo) {
        boolean x8664 = false;
        Set<String> abi64Bit = null;
        try {
            abi64Bit = new HashSet<>(Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
        } catch (NoSuchFieldError ignored) {
            return false;
        }
        String primaryAbi = ApplicationInfoL.primaryCpuAbi.get(appInfo);
        String secondAbi = ApplicationInfoL.secondaryCpuAbi.get(appInfo);
        if (primaryAbi == null) {
            x8664 = false;
        } else {
            x8664 = abi64Bit.contains(primaryAbi) && secondAbi == null;
        }
        return x8664;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean extractLibrariesIfNeeded(ApplicationInfo appInfo, String[] archSupport, String primaryArch) {
        if (TextUtils.isEmpty(appInfo.publicSourceDir)) {
            return false;
        }
        Map<String, Map<String, ZipEntry>> abiLibraries = new HashMap<>();
        File extraLibraryDir = new File(LocalPackageService.getLibraryPathForAbi(appInfo.packageName, primaryArch));
        IOUtils.nativeRmDir(extraLibraryDir.getAbsolutePath());
        extraLibraryDir.mkdirs();
        try {
            ZipFile apkFile = new ZipFile(appInfo.publicSourceDir);
            Enumeration<? extends ZipEntry> enumeration = apkFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                if (!zipEntry.isDirectory() && zipEntry.getName().startsWith("lib/")) {
                    String[] tokens = zipEntry.getName().split("/");
                    if (tokens == null || tokens.length != 3) {
                        continue;
                    }
                    Map<String, ZipEntry> zipEntries = abiLibraries.get(tokens[1]);
                    if (zipEntries == null) {
                        zipEntries = new HashMap<>();
                        abiLibraries.put(tokens[1], zipEntries);
                    }
                    zipEntries.put(tokens[2], zipEntry);
                }
            }
            // ABI order gives priority: for each file name the first ABI in archSupport that ships
            // it wins. With {armeabi-v7a, armeabi}, libfoo.so comes from armeabi-v7a even when
            // armeabi has one too.
            Map<String, ZipEntry> extraLibrariesMap = new HashMap<>();
            for (String abi : archSupport) {
                Map<String, ZipEntry> zipEntries = abiLibraries.get(abi);
                if (zipEntries != null) {
                    for (Map.Entry<String, ZipEntry> zip : zipEntries.entrySet()) {
                        if (!extraLibrariesMap.containsKey(zip.getKey())) {
                            extraLibrariesMap.put(zip.getKey(), zip.getValue());
                        }
                    }
                }
            }
            for (Map.Entry<String, ZipEntry> zipEntry : extraLibrariesMap.entrySet()) {
                File extractFile = new File(extraLibraryDir, zipEntry.getKey());
                try {
                    OutputStream fileOutputStream = new FileOutputStream(extractFile);
                    copyStream(apkFile.getInputStream(zipEntry.getValue()), fileOutputStream);
                    fileOutputStream.close();
                    // Extracted files are readable and executable by everyone and writable by the
                    // owner only.
                    extractFile.setReadable(true, false);
                    extractFile.setWritable(true, true);
                    extractFile.setExecutable(true, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            apkFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends an add or remove for the package to apps in the user; isUpgrade marks it as replacing.
     */
    private void broadcastPackageActionToApp(int vuid, boolean isAdded, String packageName, boolean isUpgrade) {
        Intent extra = new Intent(isAdded ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED,
                packageName != null ? Uri.fromParts("package", packageName, null) : null);
        Bundle extras = new Bundle(1);
        extra.putExtras(extras);
        extras.putInt(Intent.EXTRA_UID, android.os.Process.myUid());
        if (!isAdded) {
            extras.putBoolean(Intent.EXTRA_DATA_REMOVED, true);
            extras.putBoolean("android.intent.extra.REMOVED_FOR_ALL_USERS", true);
        }
        if (isUpgrade) {
            extras.putBoolean(Intent.EXTRA_REPLACING, true);
        }
        extras.putInt("android.intent.extra.user_handle", 0);
        // 发送隐身包名添加广播时，指定可见包名
        if (mPluginPackageManagerService.isPhantomPackage(packageName)) {
            Set<String> visiblePackages = mPluginPackageManagerService.getVisiblePackageFor(packageName);
            for (String visiblePackage : visiblePackages) {
                extra.setPackage(visiblePackage);
                mActivityManager.sendBroadcastAsUser(vuid, extra);
            }
        } else {
            mActivityManager.sendBroadcastAsUser(vuid, extra);
        }
    }

    /**
     * A non-phantom package is never hidden. A phantom is shown to a calling package it is visible
     * to, or, with no calling package or a negative vuid, to calls from this same process.
     */
    private boolean isHiddenPhantomPackage(int vuid, String fromPackage, String packageName) {
        boolean isHidden = true;
        if (mPluginPackageManagerService.isPhantomPackage(packageName)) {
            if (vuid < 0 || fromPackage == null) {
                if (Binder.getCallingPid() == android.os.Process.myPid()) {
                    isHidden = false;
                }
            } else {
                if (mPluginPackageManagerService.isVisible(packageName, fromPackage)) {
                    isHidden = false;
                }
            }
        } else {
            isHidden = false;
        }
        return isHidden;
    }

    /**
     * Nothing happens when the asset matches the installed plugin byte for byte. Otherwise the
     * host's own signatures are stored for it, it is installed with flags 3 (FLAG_REPLACE_INSTALL
     * | FLAG_MOVE_SRC_APK), and it is recorded as a phantom in each user. The temporary APK is
     * always deleted.
     */
    private void upgradePhantomPackage(final int[] vuids) throws IOException, PackageManager.NameNotFoundException {
        InputStream inputStream = mContext.getAssets().open("com.phantom");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStream(inputStream, outputStream);
        inputStream.close();
        byte[] dataNew = outputStream.toByteArray();
        outputStream.close();

        byte[] dataOld = null;
        String sourcePath = LocalPackageService.getPluginSourcePath("com.phantom");
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new ByteArrayOutputStream();
            copyStream(inputStream, outputStream);
            inputStream.close();
            dataOld = outputStream.toByteArray();
        }
        if (dataOld != null && Arrays.equals(dataNew, dataOld)) {
            outputStream.close();
            return;
        }

        File apkFile = new File(mContext.getCacheDir(), "com.phantom.apk");
        try {
            OutputStream outputStream02 = new FileOutputStream(apkFile);
            outputStream02.write(dataNew);
            outputStream02.close();

            saveTemporarySignatures("com.phantom",
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
            PluginPackageManagerService.InstallResult result = mPluginPackageManagerService.installPackage(apkFile.getAbsolutePath(), 3);
            if (result.resultCode == PACKAGE_PLUGIN_ALREADY_EXISTED
                    || result.resultCode == SUCCEED) {
                mPluginPackageManagerService.setPhantomPackage("com.phantom",
                        new String[]{"com.phantom"});
                for (int vuid : vuids) {
                    installPhantomPackage(vuid, "com.phantom", "com.android.vending", false);
                }
            }
        } finally {
            apkFile.delete();
        }
    }

    /**
     * A 64-bit GMS is handled by the helper; any error falls back to the local file.
     */
    private boolean updateUserAdId(DAUser userInfo) {
        if (Configuration.NATIVE_64BIT_SUPPORT) {
            try {
                ApplicationInfo gmsAppInfo = mContext.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
                if (isNative64Bit(gmsAppInfo)) {
                    return DAARM64Helper.updateUserAdId(mContext, userInfo);
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return updateUserAdIdLocal(userInfo);
    }

    /**
     * A stored ad id is kept; otherwise the user's own id, or a new one, is written with the
     * tracking flag. Returns true when userInfo changed, so the caller saves.
     */
    public static boolean updateUserAdIdLocal(DAUser userInfo) {
        boolean needSaveUserInfo = false;
        String adIDFileRelativePath = LocalPackageService.getRootDataPath(userInfo.uid, "com.google.android.gms", false) + "/shared_prefs/adid_settings.xml";
        Map<String, Object> sharedPreferences = readConfigMaps(adIDFileRelativePath);

        String adid = (String) sharedPreferences.get("adid_key");
        Boolean limitAdTracking = (Boolean) sharedPreferences.get("enable_limit_ad_tracking");

        // new user config
        if (limitAdTracking == null) {
            limitAdTracking = userInfo.limitAdTracking;
        }
        if (adid == null) {
            if (userInfo.adid != null) {
                adid = userInfo.adid;
            } else {
                adid = LBEUtils.createAdId();
            }
            sharedPreferences.put("adid_key", adid);
            sharedPreferences.put("enable_limit_ad_tracking", limitAdTracking);
            writeConfigMaps(adIDFileRelativePath, sharedPreferences);
        }

        // fix userInfo adid
        if (!TextUtils.equals(userInfo.adid, adid) || userInfo.limitAdTracking != limitAdTracking) {
            userInfo.adid = adid;
            userInfo.limitAdTracking = limitAdTracking;
            needSaveUserInfo = true;
        }
        return needSaveUserInfo;
    }

    /**
     * Never null: on any failure an empty mutable map is returned.
     */
    public static Map<String, Object> readConfigMaps(String path) {
        Map<String, Object> sharedPreferences = null;

        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(path));
            sharedPreferences = (Map<String, Object>) XmlUtils.readMapXml.invoke(inputStream);
            inputStream.close();
        } catch (Exception ignored) {
            //ignored
        }

        if (sharedPreferences == null) {
            sharedPreferences = new HashMap<>();
        }
        return sharedPreferences;
    }

    /**
     * The directory gets 0771 and the file 0660; failures are only printed.
     */
    public static void writeConfigMaps(String path, Map<String, ?> sharedPreferences) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
            IOUtils.nativeChmod(file.getParent(), 0771);
            IOUtils.nativeChmod(path, 0660);
            FileOutputStream outputStream = new FileOutputStream(file);
            XmlUtils.writeMapXml.invoke(sharedPreferences, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops when read returns 0 or -1. The output stream is closed here; the input is left to the
     * caller.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int readCount = 0;
        while ((readCount = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, readCount);
        }
        outputStream.close();
    }

    public void registerPackageCacheInfoCallback(IPackageCacheInfoCallback packageCacheInfoCallback){
        synchronized (mPackageCacheInfoCallbacks){
            mPackageCacheInfoCallbacks.add(packageCacheInfoCallback);
        }
    }

    /**
     * Only the last install attempted sets the result; PACKAGE_NOT_FOUND is reported as success.
     */
    @Override
    public int installGMSPkg() {
        int[] vuids = getUsers();
        int resultCode = UID_NOT_FOUND;
        if (vuids != null && vuids.length > 0) {
            for (int vuid : vuids) {
                for (String pkg : WhiteLists.GMS_PKG_LIST) {
                    if (!isPluginPackage(vuid, pkg)) {
                        resultCode = installPackage(vuid, pkg, null, "", 0, false, true, true);
                    }
                }
            }
            if (resultCode == SUCCEED || resultCode == PACKAGE_NOT_FOUND) {
                resultCode = SUCCEED;
            }
        }
        return resultCode;
    }

    /**
     * -1 for an empty name; 0 when the directory does not exist.
     */
    @Override
    public long get32BitMigrationDataSize(int vuid, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return -1;
        }
        return getDirSize(new File(LocalPackageService.getRootDataPath(vuid, pkg, false)));
    }


    /**
     * Both values are longs before multiplying, so 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 without int overflow.
     */
    @SuppressWarnings("deprecation")
    @Override
    public long getSDFreeSize() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdcardDir.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return availCount * blockSize;
    }

    /**
     * Returns 0 unless native 64-bit support is on, the package is in the user and the config can
     * be read. When the helper reports 17 (64BIT_DONE), 33 (ALL_DONE) is returned without being
     * stored.
     */
    @Override
    public int migrateDataStatus(int vuid, String pkg) {
        int status = 0;
        if (Configuration.NATIVE_64BIT_SUPPORT && !TextUtils.isEmpty(pkg) && isPluginPackage(vuid, pkg) && loadMigratePackageConfig() != -1) {
            if (migratePackage.containsKey(pkg)) {
                status = migratePackage.get(pkg);
                switch (status) {
                    case -2: {
                        //STATUS_MIGRATE_ERROR;
                        break;
                    }
                    case 0: {
                        //STATUS_MIGRATE_NO_NEED;
                    }
                    break;
                    case 1: {
                        //STATUS_MIGRATE_NEED
                        if (get32BitMigrationDataSize(vuid, pkg) <= 0) {
                            status = 0;
                            migratePackage.put(pkg, status);
                            saveMigratePackageConfig();
                            break;
                        }
                        Bundle mig64Status = DAARM64Helper.get64BitMigrateStatus(mContext, pkg, vuid);
                        if (mig64Status != null) {
                            int mionfig = mig64Status.getInt("migrateStatus", 0);
                            if (mionfig != 1) {
                                status = 0;
                                migratePackage.put(pkg, status);
                                saveMigratePackageConfig();
                            }
                        } else {
                            status = 0;
                            migratePackage.put(pkg, status);
                            saveMigratePackageConfig();
                        }
                        break;
                    }
                    case 5: {
                        //STATUS_MIGRATE_32BIT_DONE
                        Bundle bundle = DAARM64Helper.get64BitMigrateStatus(mContext, pkg, vuid);
                        if (bundle != null) {
                            int config = bundle.getInt("migrateStatus", 0);
                            if (config == 17) {
                                status = STATUS_MIGRATE_ALL_DONE;
                            } else if (config == -2) {
                                status = -2;//STATUS_MIGRATE_ERROR
                                migratePackage.put(pkg, status);
                                saveMigratePackageConfig();
                            } else if (config == 1) {
                                status = 1;//STATUS_MIGRATE_NEED
                                migratePackage.put(pkg, status);
                                saveMigratePackageConfig();
                            }
                        } else {
                            status = 0;//STATUS_MIGRATE_NO_NEED;
                            migratePackage.put(pkg, status);
                            saveMigratePackageConfig();
                        }
                        break;
                    }
                }
            } else {
                // With no record yet, NEED is stored only when a 32-bit clone's app is now 64-bit.
                DAPackage daPackage = getPackage(vuid, pkg);
                if (daPackage != null) {
                    try {
                        if (!daPackage.native64Bit) {
                            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(pkg, 0);
                            if (isNative64Bit(appInfo)) {
                                status = 1;//STATUS_MIGRATE_NEED
                                migratePackage.put(pkg, status);
                                saveMigratePackageConfig();
                                DAARM64Helper.updateMigrateStatus(mContext, pkg, vuid, status, false);
                            } else {
                                status = 0;
                            }
                        } else {
                            if (get32BitMigrationDataSize(vuid, pkg) > 0) {
                                Bundle mig64Status = DAARM64Helper.get64BitMigrateStatus(mContext, pkg, vuid);
                                if (mig64Status != null) {
                                    int mionfig = mig64Status.getInt("migrateStatus", 0);
                                    if (mionfig != 1) {
                                        migratePackage.put(pkg, 0);
                                        saveMigratePackageConfig();
                                    }
                                } else {
                                    migratePackage.put(pkg, 0);
                                    saveMigratePackageConfig();
                                }
                            } else {
                                migratePackage.put(pkg, 0);
                                saveMigratePackageConfig();
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    status = 0;
                    migratePackage.put(pkg, status);
                    saveMigratePackageConfig();
                }
            }
        }
        return status;
    }

    private long getDirSize(File dir) {
        long size = 0;
        if (!dir.exists()) {
            return 0;
        }
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                size += getDirSize(f);
            }
        } else {
            size = dir.length();
        }
        return size;
    }

    /**
     * Runs on a new thread. State 3 resumes an interrupted copy; the copy skips "lib" and goes
     * under the external migrateDir. 3 is stored before the copy and 5 after; on failure -2 is
     * stored and the partial copy removed.
     */
    @Override
    public void migrateDataFrom32BitTo64Bit(final int vuid, final String pkg, ResultReceiver receiver) {
        loadMigratePackageConfig();
        this.uiReceiver = receiver;
        if (!Configuration.NATIVE_64BIT_SUPPORT || TextUtils.isEmpty(pkg) || !migratePackage.containsKey(pkg)) {
            uiReceiver.send(-2, null);
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Bundle sendData = new Bundle();
                sendData.putString(EXTRA_PACKAGE_NAME, pkg);
                File data64Dir = null;
                int curStatus = migratePackage.get(pkg);
                switch (curStatus) {
                    case 1:
                    case 3: { //STATUS_MIGRATE_32BIT_DOING
                        File dataDir = new File(LocalPackageService.getRootDataPath(vuid, pkg, false));
                        data64Dir = new File(LocalPackageService.getExternalStorageRootPath(vuid) + MIGRATE_MIDDLE_DIR, pkg);
                        try {
                            if (!dataDir.exists()) {
                                migratePackage.put(pkg, 0);
                                saveMigratePackageConfig();
                                uiReceiver.send(-2, sendData);
                                return;
                            }
                            migratePackage.put(pkg, 3);
                            saveMigratePackageConfig();
                            if (data64Dir.exists()) {
                                IOUtils.nativeRmDir(data64Dir.getAbsolutePath());
                            }
                            data64Dir.mkdirs();
                            copyFiles(dataDir, data64Dir.getParentFile());
                            migratePackage.put(pkg, 5);//STATUS_MIGRATE_32BIT_DONE
                            saveMigratePackageConfig();
                            DAARM64Helper.migrate32BitData(mContext, pkg, vuid, uiReceiver);
                            return;
                        } catch (Exception e) {
                            migratePackage.put(pkg, -2);//STATUS_MIGRATE_ERROR
                            saveMigratePackageConfig();
                            uiReceiver.send(-2, sendData);
                            IOUtils.nativeRmDir(data64Dir.getAbsolutePath());
                            e.printStackTrace();
                            return;
                        }
                    }
                    case 5: { //STATUS_MIGRATE_32BIT_DONE
                        DAARM64Helper.migrate32BitData(mContext, pkg, vuid, uiReceiver);
                        return;
                    }
                    default:
                        return;
                }
            }
        };
        new Thread(r).start();

    }

    @Override
    public void cancelMigrateData(int vuid, String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            migratePackage.put(pkg, 0);
            saveMigratePackageConfig();
            DAARM64Helper.updateMigrateStatus(mContext, pkg, vuid, 0, false);
        }
    }

    /**
     * A directory is copied into target/<its own name>, skipping any child named "lib"; a file
     * goes into a target directory under the same name, or to the exact target path.
     */
    public static void copyFiles(File sourceFile, File targetFile) throws Exception {
        byte[] b = new byte[1024];
        int len;
        FileInputStream in;
        FileOutputStream out;
        if (sourceFile.isDirectory()) {
            String str1 = sourceFile.getAbsolutePath().replaceAll("\\\\", "/");
            String str2 = targetFile.getAbsolutePath().replaceAll("\\\\", "/");
            str2 = str2 + str1.substring(str1.lastIndexOf("/"), str1.length());
            File newDir = new File(str2);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
            File[] files = sourceFile.listFiles();
            for (File subfile : files) {
                if (TextUtils.equals("lib", subfile.getName())) {
                    continue;
                }
                copyFiles(subfile, newDir);
            }
        } else {
            if (targetFile.isDirectory()) {
                String str1 = sourceFile.getAbsolutePath().replaceAll("\\\\", "/");
                String str2 = targetFile.getAbsolutePath().replaceAll("\\\\", "/");
                str2 = str2 + str1.substring(str1.lastIndexOf("/"), str1.length());
                File newFile = new File(str2);
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(newFile);
            } else {
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(targetFile);
            }
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        }
    }

    private void saveMigratePackageConfig() {
        File config = LocalPackageService.getConfigPath(MIGRATE_PACKAGE_CONFIG);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(config, false);
            ObjectOutputStream objectOutputStream
                    = new ObjectOutputStream(fileOutputStream);
            synchronized (migratePackage) {
                objectOutputStream.writeObject(migratePackage);
                objectOutputStream.flush();
                objectOutputStream.close();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the map first. Returns -2 when the file does not exist, -1 when it cannot be read,
     * and 0 when loaded.
     */
    @SuppressWarnings("unchecked")
    private int loadMigratePackageConfig() {
        migratePackage.clear();
        final File config = LocalPackageService.getConfigPath(MIGRATE_PACKAGE_CONFIG);
        if (!config.exists()) {
            return -2;
        } else {
            try {
                FileInputStream inputStream = new FileInputStream(config);
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                migratePackage = (HashMap<String, Integer>) objectInputStream.readObject();
                inputStream.close();
                objectInputStream.close();
                return 0;
            } catch (Throwable e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    private HashMap<String, Integer> migratePackage;

    /**
     * The host's own identifiers; empty values are skipped.
     */
    public class DeviceSet {
        public Set<String> imeiSet = new HashSet<>();
        public Set<String> androidIdSet = new HashSet<>();
        public Set<String> macAdressSet = new HashSet<>();
        public Set<String> bluethAdressSet = new HashSet<>();
        public Set<String> simSerialNumberSet = new HashSet<>();

        public DeviceSet(Context context) {
            String imei = LBEUtils.getIMEI(context);
            if (!TextUtils.isEmpty(imei)) {
                imeiSet.add(imei);
            }
            String androidId = LBEUtils.getAndroidId(context);
            if (!TextUtils.isEmpty(androidId)) {
                androidIdSet.add(androidId);
            }
            String macAdress = LBEUtils.getWIFIAddress(context);
            if (!TextUtils.isEmpty(macAdress)) {
                macAdressSet.add(macAdress);
            }
            String btAddress = LBEUtils.getBTAddress();
            if (!TextUtils.isEmpty(btAddress)) {
                bluethAdressSet.add(btAddress);
            }
            String simSerialNumber = LBEUtils.getSimSerialNumber(context);
            if (!TextUtils.isEmpty(simSerialNumber)) {
                simSerialNumberSet.add(simSerialNumber);
            }
        }
    }

    public class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_SHARE_COMPONENT: {
                    String packageName = (String) msg.obj;
                    DAPackageManager.this.updateShareComponent(packageName);
                    break;
                }
                case MSG_START_INSTALL_PLUGIN_BY_MARKET:
                    PackageInstallInfo installInfo1 = (PackageInstallInfo) msg.obj;
                    DAPackageManager.this.onMarketPluginPackageInstallStarted(installInfo1);
                    break;
                case MSG_INSTALLING_PLUGIN_BY_MARKET:
                    PackageInstallInfo installInfo2 = (PackageInstallInfo) msg.obj;
                    DAPackageManager.this.onMarketPluginPackageInstalling(installInfo2);
                    break;
                case MSG_INSTALL_PLUGIN_BY_MARKET_RESULT:
                    PackageInstallInfo installInfo3 = (PackageInstallInfo) msg.obj;
                    DAPackageManager.this.onMarketPluginPackageInstallResult(installInfo3);
                    break;
                case MSG_GET_PACKAGE_SIZE:
                    GetPackageSize getPackageSize = (GetPackageSize) msg.obj;
                    DAPackageManager.this.onGetPackageSize(getPackageSize);
                    break;
            }
        }
    }

    class GetPackageSize {
        public int vuid;
        public String packageName;
        public IPackageStatsObserver observer;

        public GetPackageSize(int vuid, String packageName, IPackageStatsObserver observer) {
            this.vuid = vuid;
            this.packageName = packageName;
            this.observer = observer;
        }

        /**
         * A null package name reports failure with null stats; exceptions, including the
         * observer's, are only printed.
         */
        public void getAndBroadcast() {
            try {
                boolean succeeded;
                PackageStats stats = null;
                if (this.packageName != null) {
                    succeeded = true;
                    stats = getInnerPackageStats();
                } else {
                    succeeded = false;
                }
                observer.onGetStatsCompleted(stats, succeeded);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public PackageStats get() {
            return getInnerPackageStats();
        }

        public PackageStats getInnerPackageStats() {
            PackageStats stats = new PackageStats(packageName);
            // cache size
            String cacheRootPath = LocalPackageService.getRootDataPath(vuid, packageName) + "cache/";
            stats.cacheSize = scanPathSize(cacheRootPath);

            String externalCacheRootPath = LocalPackageService.getExternalStorageRootDataAppPath(vuid, packageName) + "cache/";
            stats.externalCacheSize = scanPathSize(externalCacheRootPath);

            // data size
            String dataPath = LocalPackageService.getRootDataPath(vuid, packageName);
            // The cache folder lies inside the data root, so it is subtracted: 12 MB of data with
            // 3 MB of cache gives 9 MB.
            stats.dataSize = scanPathSize(dataPath) - stats.cacheSize;

            // external data size
            String externalDataRootPath = LocalPackageService.getExternalStorageRootDataAppPath(vuid, packageName);
            stats.externalDataSize = scanPathSize(externalDataRootPath) - stats.externalCacheSize;

            // code size
            stats.codeSize = getInnerApkSize();

            // obb size
            File obbDir = new File(Environment.getExternalStorageDirectory(), "/Android/obb/" + packageName);
            stats.externalObbSize = scanPathSize(obbDir.getAbsolutePath());

            // Figures from the 64-bit helper are added; its obb size is not.
            if (Configuration.NATIVE_64BIT_SUPPORT) {
                PackageStats stats2 = DAARM64Helper.getPackageStats(mContext, vuid, packageName);
                stats.cacheSize += stats2.cacheSize;
                stats.externalCacheSize += stats2.externalCacheSize;

                // data size
                stats.dataSize += stats2.dataSize;

                // external data size
                stats.externalDataSize += stats2.externalDataSize;

                // code size
                stats.codeSize += stats2.codeSize;
            }
            return stats;
        }

        /**
         * A plugin counts its APK directory; a clone counts only extracted dex and libraries.
         */
        private long getInnerApkSize() {
            long innerApkSize = 0;
            if (isCustomInstallPluginPackage(vuid, packageName)) {
                String pluginApkPath = LocalPackageService.getPluginPath(packageName, true);
                innerApkSize = scanPathSize(pluginApkPath);
            } else {
                String oatDexDirPath = LocalPackageService.getOatDexDir(packageName);
                innerApkSize += scanPathSize(oatDexDirPath);
                String libPath = LocalPackageService.getLibraryPathForAbi(packageName, Build.CPU_ABI);
                innerApkSize += scanPathSize(libPath);
                if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                    libPath = LocalPackageService.getLibraryPathForAbi(packageName, Build.SUPPORTED_64_BIT_ABIS[0]);
                    innerApkSize += scanPathSize(libPath);
                }
            }
            return innerApkSize;
        }

        /**
         * Only result type 1 is kept; 0 when none arrives before scanDir returns.
         */
        private long scanPathSize(String pathName) {
            final long[] size = new long[]{0};
            ScanFileObserver fileObserver = new ScanFileObserver() {
                @Override
                public void onResult(int type, long result) {
                    if (type == 1) {
                        size[0] = result;
                    }
                }
            };
            IOUtils.scanDir(fileObserver, pathName);
            return size[0];
        }

        abstract class ScanFileObserver implements IScanObserver {

            @Override
            public int checkFrequency() {
                return 20;
            }

            @Override
            public boolean isCancled() {
                return false;
            }

            @Override
            public abstract void onResult(int type, long result);
        }
    }
}
