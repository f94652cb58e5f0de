/*
 * Runs in the host as the binder service that tracks virtual processes for guest apps, keyed by
 * virtual user id (vuid) and virtual process slot (vpid). Process records sit in mProcesses (per
 * vuid, keyed by ProcessNameKey) and in mPidProcesses (by vpid), and both are guarded by the
 * mProcesses lock. getProcessVPid picks a free slot, launches a stub process and waits for that
 * process to call registerClient. Manifest receivers of guest apps are registered in the host as
 * StaticReceiver objects; these forward matching broadcasts through forwardBroadcastAsUser to the
 * client, with a timeout on BroadcastHandler. Stopping a package or user drops the records and
 * receivers, warns the clients, then kills the real processes, sending vpids of 50 and above to
 * the 64-bit helper.
 */
package com.zenralix.doubleagent.service;

import Reflection.android.app.ContextImpl;
import Reflection.android.app.HWLoadedApk;
import Reflection.android.app.NotificationN;
import Reflection.android.app.PendingIntentJBMR2;
import Reflection.android.rms.resource.ReceiverResourceLP;
import Reflection.android.rms.resource.ReceiverResourceM;
import Reflection.android.rms.resource.ReceiverResourceN;
import Reflection.com.android.internal.os.BinderInternal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.R;
import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.client.IDAClient;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.hook.oem.AppIntentAdapater;
import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.doubleagent.service.account.DAAccountManager;
import com.zenralix.doubleagent.service.account.DAContentService;
import com.zenralix.doubleagent.service.arm64.DAARM64Helper;
import com.zenralix.doubleagent.service.location.DALocationService;
import com.zenralix.doubleagent.service.parser.DAPackageParserCache;
import com.zenralix.doubleagent.service.parser.DAReceiverInfoCache;
import com.zenralix.doubleagent.service.plugin.DAPluginManager;
import com.zenralix.doubleagent.service.plugin.DAThemeManager;
import com.zenralix.doubleagent.service.proxy.KeepAliveService;
import com.zenralix.doubleagent.service.proxy.NotificationProxyActivity;
import com.zenralix.doubleagent.service.proxy.NotificationProxyReceiver;
import com.zenralix.doubleagent.service.proxy.ServiceNotificationRemover;
import com.zenralix.doubleagent.service.task.DATaskStack;
import com.zenralix.doubleagent.utility.PackageManagerEx;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity manager service for double agent.
 * <br/>
 * 未启用64位助手时vpid的取值为[0, 50)；启用时32位应用取值为[0, 50)，64位应用取值为[50, 100)。
 */

public class DAActivityManager extends IDAActivityManager.Stub {

    /**
     * Built lazily by getInstance; volatile so that initialized() on another thread sees the
     * published reference without taking the class lock.
     */
    private static volatile DAActivityManager _instance = null;
    private Context mContext;
    private DAPackageParserCache mParserCache;
    private ActivityManager mAM;
    /**
     * For each vuid, a map from process-name key to record. The map object itself is also the lock
     * that most methods take before touching mPidProcesses, mRunningPackages, mPendingProcess or a
     * record's fields.
     */
    private final SparseArray<Map<ProcessNameKey, DAProcessRecord>> mProcesses;
    /**
     * For each vuid, the packages that own at least one process. getProcessVPid and registerClient
     * add to it; forceStopPackageInner, stopUserInner and handleProcessDied remove from it.
     */
    private SparseArray<Set<String>> mRunningPackages;
    /**
     * The record that createProcessLocked is launching. registerClient fills in its client and pid
     * when the new process reports the same vpid. It is null whenever no launch is in progress.
     */
    private DAProcessRecord mPendingProcess;
    /**
     * Death watch list. Each client is registered with its DAProcessRecord as cookie, so a dead
     * binder reaches handleProcessDied with the right record.
     */
    private ClientCallbackManager mClients;
    /**
     * Index from vpid to record for every registered process. getFreePidSlotLocked treats any vpid
     * present here as taken.
     */
    private SparseArray<DAProcessRecord> mPidProcesses;
    /**
     * vuid to package to receiver key to the StaticReceiver objects registered for one manifest
     * receiver. A key that starts with "!" marks an always-on receiver, which
     * unregisterStaticReceiversLocked keeps when includeAlwaysOn is false.
     */
    private SparseArray<Map<String, Map<String, List<StaticReceiver>>>> mStaticReceivers;
    /**
     * For each vuid, the packages whose full receiver set has been registered, not only their
     * always-on receivers. registerClient checks it so that a package's second process does not
     * register the receivers again.
     */
    private SparseArray<Set<String>> mRegisterStaticBroadcastPackages;
    /**
     * Broadcasts handed to a client but not yet finished, keyed by the pending-result token.
     * finishBroadcast, the timeout message and handleProcessDied remove entries; each path that
     * removes one also finishes the pending result or lets the caller finish it.
     */
    private Map<IBinder, OngoingBroadcast> mOngoingBroadcasts;
    private List<DAPackageStatsObserver> mStatsObservers;
    /**
     * Slots that other processes hold service connections into, keyed by vpid. While an entry
     * exists its vpid stays reserved, and only the same vuid and process name may reuse it.
     */
    private SparseArray<DALockedProcess> mLockedProcesses;
    /**
     * Cached copy of the enable_gms engine preference; setGMSEnabled keeps the two in step.
     */
    private boolean gmsEnabled;
    /**
     * Package that forceStopPackageInner is stopping right now. getProcessVPid refuses to start
     * processes for it until the finally block sets it back to null.
     */
    private String mStoppingPackage;
    private DAServiceManager mDAServiceManager;
    private DAPackageManager mDAPackageManager;
    private DANotificationManager mNotifManager;
    private DAAccountManager mDAAccountManager;
    private DAContentService mDAContentService;
    private DASettingsProviderManager mSettingsProvider;
    private DABadgeManager mDABadgeManager;
    private DAPluginManager mDAPluginManager;
    private DAThemeManager mDAThemeManager;
    private DAGMSOptimizer mGMSOptimizer;
    private DATaskStack mTaskStack;
    private DAPendingIntents mPendingIntents;
    private boolean mIsEnableAppProxy;
    /**
     * Content provider clients held per DA_USER by addHiddenForegroundService and released by
     * removeHiddenForegroundService.
     */
    private Map<Integer, ContentProviderClient> mChildClients;
    private UiHandler mUiHandler;
    /**
     * Static, so setIUICallBack works before the service instance exists; the delegate forwards
     * calls to whatever callback was set last.
     */
    private static UICallbackDelegate mIUICallBack = new UICallbackDelegate();
    public static final int MSG_CHECK_PROCESS_TIME = 1;
    /**
     * 24 hours in milliseconds. After this much uptime notifyProcessRunning reports a process's
     * start again.
     */
    public static final int PROCESS_CHECK_INTERVAL = 86400000;
    private BroadcastHandler mBroadcastHandler;
    /**
     * Either 0 or 1. setSystemMode hides all notifications and recent tasks when it becomes 1 and
     * restores them when it goes back to 0.
     */
    private int systemMode = 0;

    private DAJobManager mJobManager;
    private DALogManager mLogManager;
    private DAProcessController mProcessController;
    private DADownloadManager mDADownloadManager;
    private DAPersistentStorage mDAPersistentStorage;
    private DAOtherObserverManager mDAOtherObserverManager;
    /**
     * Vuid that stopUserInner is stopping, or -1. getProcessVPid refuses new processes for this
     * vuid meanwhile.
     */
    private int mStoppingUserid = -1;
    private DAAppOpsManager mAppOpsManager;
    private DALocationService mDALocationService;


    /**
     * Status codes. getProcessVPid returns a vpid of 0 or more, or one of the negative codes
     * below; callers such as getContentProvider treat any negative value as failure.
     */
    public static final int SUCCESS = 0;
    public static final int PROCESS_FULL = -1;
    public static final int PROCESS_NOT_FOUND = -2;
    public static final int UID_NOT_FOUND = -3;
    public static final int PROCESS_STOPPING = -4;
    public static final int PACKAGE_LOCKED = -5;

    /**
     * True once getInstance has built the service. startKeepAliveService and stopKeepAliveService
     * check it and do nothing before then.
     */
    public static boolean initialized() {
        return _instance != null;
    }

    /**
     * Synchronized on the class, so racing first calls build one instance. The application context
     * is kept, and the context passed to later calls is ignored.
     */
    public static synchronized DAActivityManager getInstance(Context context) {
        if (_instance == null) {
            // ensure context type
            _instance = new DAActivityManager(context.getApplicationContext());
        }
        return _instance;
    }

    public static void setIUICallBack(IUICallBack callBack) {
        mIUICallBack.setDelegate(callBack);
    }

    public static UICallbackDelegate getUICallBack() {
        return mIUICallBack;
    }

    private DAActivityManager(Context context) {
        // Client and host runtime are set up first. The -2 argument is passed through as is.
        DAClient.initialize(-2).initializeHost(context);
        fixHWBroadcastLimit(context);

        //BroadcastThread for broadcast queue
        HandlerThread broadcastThread = new HandlerThread("BroadcastThread");
        // The thread is started here so that its looper exists when BroadcastHandler and
        // DAPackageManager.systemReady take it further down.
        broadcastThread.start();

        SharedPreferences enginePreferences = DAApplication.getEnginePreference();
        // The helper counts only when it is installed and signed with the host's signature; see
        // check64BitHelper.
        boolean current_64_helper = check64BitHelper(context);
        boolean original_64_helper = enginePreferences.getBoolean("native_64bit_helper", false);
        // The preference is written only when the helper state changed since the last run. The
        // same comparison is passed to DAPackageManager so that it can react to the change.
        if (original_64_helper != current_64_helper) {
            enginePreferences.edit().putBoolean("native_64bit_helper", current_64_helper).commit();
        }
        Configuration.NATIVE_64BIT_SUPPORT = current_64_helper;
        if (Configuration.NATIVE_64BIT_SUPPORT) {
            // 100 slots cover both vpid ranges, [0, 50) for host processes and [50, 100) for
            // helper processes.
            Configuration.MAX_PROCESS_COUNT = 100;
        }
        mContext = context;
        mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mProcesses = new SparseArray<>();
        mClients = new ClientCallbackManager();
        mPidProcesses = new SparseArray<>();

        mStaticReceivers = new SparseArray<>();
        mRegisterStaticBroadcastPackages = new SparseArray<>();
        // Passing true here primes the GMS support check; registerClient later reads the result
        // with a null context.
        LBEUtils.isGmsSupported(mContext, true);
        mDAServiceManager = DAServiceManager.getInstance();
        mGMSOptimizer = new DAGMSOptimizer(this);
        mDAPackageManager = new DAPackageManager(context, this, current_64_helper != original_64_helper);
        mNotifManager = new DANotificationManager(this);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // JobScheduler exists from Lollipop. On older systems mJobManager stays null, and the
            // job methods below depend on it.
            mJobManager = new DAJobManager(mContext);
        }

        mPendingProcess = null;
        mOngoingBroadcasts = new HashMap<>();
        mBroadcastHandler = new BroadcastHandler(broadcastThread.getLooper());
        mStatsObservers = new ArrayList<>();
        mRunningPackages = new SparseArray<>();
        mLockedProcesses = new SparseArray<>();
        mSettingsProvider = new DASettingsProviderManager(this);
        mChildClients = new HashMap<>();

        // On the first run the preference is absent, so the mode comes from the engine callback if
        // one is set, and GMS starts enabled exactly when low memory mode is off. On later runs
        // the stored value wins. setLowMemoryMode only writes this preference, so a change takes
        // effect at the next construction.
        if (enginePreferences.contains("low_memory_mode")) {
            Configuration.LOW_MEMORY_MODE = enginePreferences.getBoolean("low_memory_mode", false);
        } else {
            if (DAApplication.getEngineCallBack() != null) {
                Configuration.LOW_MEMORY_MODE = DAApplication.isLowMemoryMode(context);
            }
            enginePreferences.edit().putBoolean("low_memory_mode", Configuration.LOW_MEMORY_MODE)
                    .putBoolean("enable_gms", !Configuration.LOW_MEMORY_MODE).commit();
        }
        if (!Configuration.LOW_MEMORY_MODE) {
            //设置自己的Binder线程池并开启,如果是低内存模式,就不开这个线程
            for (int i = 0; i < Configuration.EXTRA_BINDER_THREAD_COUNT; ++i) {
                // Each thread joins the process binder pool, so incoming calls get more threads to
                // run on.
                new DAPooledBinderThread(i).start();
            }
        }
        // Read after the low-memory block, which may have just written enable_gms on the first
        // run.
        gmsEnabled = enginePreferences.getBoolean("enable_gms", true);
        mTaskStack = new DATaskStack(this);
        mDAAccountManager = new DAAccountManager(context, this, mDAPackageManager);
        mDAContentService = new DAContentService(context, this, mDAPackageManager, mDAAccountManager);
        mDALocationService = new DALocationService(this);
        mPendingIntents = new DAPendingIntents();
        mUiHandler = new UiHandler(Looper.getMainLooper());

        try {
            // KeepAliveService is started only when the host is not an enabled notification
            // listener. Failures are logged and construction goes on.
            if (!isNotificationPermissionGranted(context)) {
                context.startService(new Intent(context, KeepAliveService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化LogService
        mLogManager = DALogManager.getInstance(mContext);
        mLogManager.initService(this);

        mProcessController = new DAProcessController(mContext);
        mDADownloadManager = DADownloadManager.getInstance(this);

        mDAPersistentStorage = new DAPersistentStorage(mDAServiceManager, mContext);
        mDAOtherObserverManager = new DAOtherObserverManager(this);

        mDABadgeManager = new DABadgeManager(this);
        mDAPluginManager = new DAPluginManager(mContext, this);
        mDAThemeManager = new DAThemeManager(mContext,this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAppOpsManager = new DAAppOpsManager(this);
        }
        // The systemReady calls come after every manager is built, because managers reach one
        // another through this service.
        mGMSOptimizer.systemReady();
        // The package manager gets the broadcast looper, so its work is ordered with the broadcast
        // handling on BroadcastThread.
        mDAPackageManager.systemReady(broadcastThread.getLooper());
        mDAAccountManager.systemReady();
        mDADownloadManager.systemReady();
        mDAContentService.systemReady();
        mDALocationService.systemReady();
        mDABadgeManager.systemReady();
        mDAThemeManager.systemReady();
        mDAPluginManager.systemReady();

        // Must come after mDAPackageManager.systemReady, because registration reads the installed
        // packages and their receivers from it.
        registerAllStaticReceivers(Configuration.LOW_MEMORY_MODE);
        if (!Configuration.LOW_MEMORY_MODE) {
            // One second later, and only outside low memory mode, BOOT_COMPLETED is sent to every
            // virtual user's apps on the broadcast thread.
            mBroadcastHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wakeupApps(true);
                }
            }, 1000);
        }
        mIsEnableAppProxy = false;
        if (Configuration.NATIVE_64BIT_SUPPORT) {
            // With the helper present, its provider gets a config holding this service so that
            // helper processes can call back into it.
            DAClientConfig config = new DAClientConfig();
            config.daActivityManager = this;
            DAARM64Helper.initARM64HelperProvider(mContext, config);
        }

    }

    public DALogManager getLogManager () {
        return mLogManager;
    }

    public boolean isGMSEnabled() {
        return gmsEnabled;
    }

    /**
     * The flag is saved to the engine preference first; both branches then rebuild the process and
     * receiver state from it.
     */
    public void setGMSEnabled(boolean enabled) {
        gmsEnabled = enabled;
        DAApplication.getEnginePreference().edit().putBoolean("enable_gms", gmsEnabled).commit();
        if (gmsEnabled) {
            enableGMSServices();
        } else {
            disableGMSServices();
        }
    }

    private void disableGMSServices() {
        // reset kills every virtual process. The receivers are then torn down and registered
        // again; registerAllStaticReceivers removes GMS packages from its list when gmsEnabled is
        // false.
        reset();
        unregisterStaticReceivers();
        registerAllStaticReceivers(isLowMemoryMode());
    }

    private void enableGMSServices() {
        // Same steps as disableGMSServices. Re-registering with gmsEnabled true brings back the
        // GMS packages' receivers.
        reset();
        unregisterStaticReceivers();
        registerAllStaticReceivers(isLowMemoryMode());
    }

    /**
     * 将host package添加到HW的广播白名单中。
     *
     * @param context
     */
    private void fixHWBroadcastLimit(Context context) {
        // Works only when reflection found the class and the application context is an
        // Application; otherwise nothing changes.
        if (HWLoadedApk.Class == null || !(context.getApplicationContext() instanceof Application))
            return;

        Context base = ((Application) context.getApplicationContext()).getBaseContext();
        Object contextImpl = base;
        // Reads the package info object from the base ContextImpl, then the receiver resource
        // object from it. Either one being null ends the method.
        Object loadedApk = ContextImpl.mPackageInfo.get(contextImpl);
        if (loadedApk == null) return;

        Object receiverResource = HWLoadedApk.mReceiverResource.get(loadedApk);
        if (receiverResource == null) return;

        int sdkVersion = Build.VERSION.SDK_INT;
        // Each SDK level has its own field layout: from O a map passed to fixHWOreoBroadcastLimit,
        // on N a List, on M a String array, and below that the resource config is set to null.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            fixHWOreoBroadcastLimit(context, receiverResource, "mWhiteListMap");
        } else if (sdkVersion >= Build.VERSION_CODES.N && ReceiverResourceN.Class != null) {
            if (ReceiverResourceN.Class.isAssignableFrom(receiverResource.getClass())) {
                List whiteList = ReceiverResourceN.mWhiteList.get(receiverResource);
                // A new list is built with the host package first, followed by any existing
                // entries, and then written back over the field.
                List newWhiteList = new ArrayList<>();
                newWhiteList.add(context.getPackageName());

                if (whiteList != null) newWhiteList.addAll(whiteList);

                ReceiverResourceN.mWhiteList.set(receiverResource, newWhiteList);
            }
        } else if (ReceiverResourceM.Class != null) {
            if (ReceiverResourceM.Class.isAssignableFrom(receiverResource.getClass())) {
                // Same as the N branch, but the field holds an array, so the merged list is turned
                // back into a String[].
                String[] whiteList = ReceiverResourceM.mWhiteList.get(receiverResource);
                List<String> newWhiteList = new ArrayList<String>();
                newWhiteList.add(context.getPackageName());
                if (whiteList != null) {
                    for (String o : whiteList) {
                        newWhiteList.add(o);
                    }
                }
                ReceiverResourceM.mWhiteList.set(receiverResource, newWhiteList.toArray(new String[newWhiteList.size()]));
            }
        } else if (ReceiverResourceLP.Class != null) {
            ReceiverResourceLP.mResourceConfig.set(receiverResource, null);
        }
    }

    /**
     * Walks up from the object's class until one declares the named field. If none does, the
     * exception that follows is caught and logged, and the object is left as it was.
     */
    private void fixHWOreoBroadcastLimit(Context context, Object resource, String resourceName) {
        try {
            Class<?> resourceClass = resource.getClass();
            Field field = null;
            Class<?> superClass = resourceClass;
            while (superClass != Object.class) {
                try {
                    field = superClass.getDeclaredField(resourceName);
                    if (field != null) {
                        break;
                    }
                } catch (Exception e) {
                    // ignore
                }
                superClass = superClass.getSuperclass();
            }
            field.setAccessible(true);
            Map whiteListMap = (Map) field.get(resource);
            // Entry 0 of the map holds the list the host package is appended to; a missing list is
            // created first. The map is then written back to the field.
            List list = (ArrayList) whiteListMap.get(0);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(context.getPackageName());
            whiteListMap.put(0, list);

            field.set(resource, whiteListMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With sendBoot true it sends BOOT_COMPLETED. Otherwise it sends CONNECTIVITY_ACTION, adding
     * the active network's info and type when a network exists.
     */
    public void wakeupApps(boolean sendBoot) {
        Intent bootIntent = null;
        if (sendBoot) {
            bootIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        } else {
            bootIntent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                bootIntent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo);
                bootIntent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, networkInfo.getType());
            }
        }
        // The intent has no component or package, so sendBroadcastAsUser forwards it to a user
        // only if some receiver in canReceiveBroadcast matches it.
        for (int userid : mDAPackageManager.getUsers()) {
            sendBroadcastAsUser(userid, bootIntent);
        }
    }

    public DAPackageManager getPackageManager() {
        return mDAPackageManager;
    }

    public DAAccountManager getAccountManager() {
        return mDAAccountManager;
    }

    public DAContentService getContentService() {
        return mDAContentService;
    }

    public DAOtherObserverManager getDAOtherObserverManager() {
        return mDAOtherObserverManager;
    }

    public DANotificationManager getNotificationManager() {
        return mNotifManager;
    }

    public DABadgeManager getDABadgeManager() {
        return mDABadgeManager;
    }

    public DAPluginManager getPluginManager() {
        return mDAPluginManager;
    }

    public DAThemeManager getThemeManager(){
        return mDAThemeManager;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Null is ignored, and the contains check stops the same observer from being added twice.
     */
    public void registerStatsObserver(DAPackageStatsObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (mStatsObservers) {
            if (!mStatsObservers.contains(observer)) {
                mStatsObservers.add(observer);
            }
        }
    }

    public void unregisterStatsObserver(DAPackageStatsObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (mStatsObservers) {
            if (mStatsObservers.contains(observer)) {
                mStatsObservers.remove(observer);
            }
        }
    }

    /**
     * The set is copied under the mProcesses lock, and phantom packages are removed from the copy
     * afterwards. The result is never null, and changing it does not touch the live set.
     */
    public Set<String> getRunningPackages(int vuid) {
        Set<String> runningPackages;
        synchronized (mProcesses) {
            Set<String> original = mRunningPackages.get(vuid);
            if (original == null) {
                runningPackages = new HashSet<>();
            } else {
                runningPackages = new HashSet<>(original);
            }
        }
        for (String pkg : mDAPackageManager.getPhantomPackages()) {
            runningPackages.remove(pkg);
        }
        return runningPackages;
    }

    /**
     * Decided by the package manager's stopped state, not by whether a process record exists.
     */
    public boolean isPackageRunning(int vuid, String packageName) {
        return !mDAPackageManager.isPackageStopped(vuid, packageName);
    }

    /**
     * 判断指定的进程启动过Activity。
     *
     * @param vuid        虚拟uid
     * @param packageName 包名
     * @param processName 进程名
     * @return true:已启动Activity Or false：未启动Activity。
     */
    public boolean isProcessHasStartedActivity(int vuid, String packageName, String processName) {
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
            if (processRecordMap == null || packageName == null) {
                return false;
            }
            // The key uses the package's shared uid, so packages sharing a uid find each other's
            // processes by process name.
            DAProcessRecord record = processRecordMap.get(getProcessName(vuid, packageName, processName));
            if (null != record) {
                return record.isActivityStarted;
            }
        }
        return false;
    }

    /**
     * 检查指定用户下指定应用的进程binder是否存活，若有进程无响应则停止该用户并清理孤儿进程。
     *
     * @param vuid
     * @param packageName
     */
    public void checkPackageNotResponding(int vuid, String packageName) {
        // Pings the binder of each process whose initPackage matches; records without a client are
        // skipped. The first dead binder found stops the scan.
        boolean canNotExecCommand = false;
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
            if (processRecordMap != null) {
                for (Map.Entry<ProcessNameKey, DAProcessRecord> entry : processRecordMap.entrySet()) {
                    DAProcessRecord record = entry.getValue();
                    if (TextUtils.equals(packageName, record.initPackage) && null != record.client) {
                        IBinder clientBinder = record.client.asBinder();
                        if (clientBinder.pingBinder()) {
                            continue;
                        } else {
                            canNotExecCommand = true;
                            break;
                        }
                    }
                }
            }
        }
        if (canNotExecCommand) {
            // One unresponsive process is enough to force-stop the whole user and kill leftover
            // stub processes, and also the helper's orphans when 64-bit support is on.
            stopUser(vuid);
            IOUtils.killOrphans(true);
            if (Configuration.NATIVE_64BIT_SUPPORT) {
                DAARM64Helper.killOrphans(mContext, true);
            }
        }
    }

    public SparseArray<Set<String>> getRunningPackagesSnapshot() {
        // Each set is copied, so callers can iterate the snapshot without holding the lock while
        // the live sets change.
        SparseArray<Set<String>> snapshot = new SparseArray<>();
        synchronized (mProcesses) {
            for (int i = 0; i < mRunningPackages.size(); ++i) {
                int uid = mRunningPackages.keyAt(i);
                Set<String> pkgs = mRunningPackages.valueAt(i);
                if (null == pkgs) {
                    continue;
                }
                snapshot.put(uid, new HashSet<>(pkgs));
            }
            return snapshot;
        }
    }


    /**
     * Does nothing before the service exists or while the host is an enabled notification
     * listener.
     */
    public void startKeepAliveService() {
        if (!DAActivityManager.initialized() || null == mContext) {
            return;
        }
        try {
            if (!isNotificationPermissionGranted(mContext)) {
                mContext.startService(new Intent(mContext, KeepAliveService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopKeepAliveService() {
        if (!DAActivityManager.initialized() || null == mContext) {
            return;
        }
        try {
            mContext.stopService(new Intent(mContext, KeepAliveService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNotificationPermissionGranted(Context context) {
        String packageName = context.getPackageName();
        // The secure setting lists the enabled listener components as flattened names separated by
        // colons.
        String notificationPermissionString = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");

        if (!TextUtils.isEmpty(notificationPermissionString)) {
            String[] permissions = notificationPermissionString.split(":");
            for (int i = 0; i < permissions.length; i++) {
                ComponentName componentName = ComponentName.unflattenFromString(permissions[i]);
                // Any entry whose package is the host's counts. Entries that fail to parse give
                // null and are skipped; an empty or missing setting gives false.
                if ((null != componentName) && TextUtils.equals(packageName, componentName.getPackageName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the vpid hosting the named process, starting the process when createIfNotExists is
     * set. Example: while forceStopPackageInner is stopping package A, any call for A returns
     * PROCESS_STOPPING (-4) before the locks are taken.
     */
    @Override
    public int getProcessVPid(int vuid, String packageName, String processName, boolean createIfNotExists, String reason) {
        // The full process name is built from processName and packageName, and that name is used
        // for lookup and creation.
        String fullProcessName = LBEUtils.getProcessName(processName, packageName);
        if (packageName.equals(mStoppingPackage) || mStoppingUserid == vuid) {
            return PROCESS_STOPPING;
        }

        if (mDAPackageManager.isLockedPackage(packageName)) {
            return PACKAGE_LOCKED;
        }

        DAProcessRecord record = null;
        synchronized (mProcesses) {
            // The process already exists, so the package is added to the process's package set,
            // which is how several packages come to share one process.
            record = getRunningProcessLocked(vuid, packageName, fullProcessName);
            if (null == record) {
                if (createIfNotExists) {
                    // Computed before createProcessLocked, because creation puts the new record
                    // into mProcesses and the package would then always look as if it were already
                    // running.
                    boolean firstRunningApp = !packageHasProcessRunningLocked(vuid, packageName);
                    // Launches the process and waits for it while holding the mProcesses lock.
                    // registerClient fills mPendingProcess without taking that lock, so the
                    // callback can complete.
                    record = createProcessLocked(vuid, packageName, fullProcessName, reason);
                    if (null != record) {
                        if (firstRunningApp) {
                            Set<String> runningPackages = mRunningPackages.get(vuid);
                            if (null == runningPackages) {
                                runningPackages = new HashSet<>();
                                mRunningPackages.put(vuid, runningPackages);
                            }
                            runningPackages.add(packageName);
                        }
                    } else {
                        // Null means no vpid was free or both launch attempts failed.
                        return PROCESS_FULL;
                    }
                } else {
                    return PROCESS_NOT_FOUND;
                }
            } else {
                record.packages.add(packageName);
            }
        }
        return record.vpid;
    }

    @Override
    public int forceStopPackage(int vuid, String packageName) {
        // Observers hear of the stop after the inner call returns, whatever status it returned,
        // including UID_NOT_FOUND.
        int ret = forceStopPackageInner(vuid, packageName);
        broadcastPackageStats(vuid, packageName, false);
        return ret;
    }

    /**
     * 停止指定应用的所有进程。
     * @param vuid
     * @param packageName
     * @return
     */
    private int forceStopPackageInner(int vuid, String packageName) {
        try {
            // The phantom package is left running here and reported as stopped successfully.
            if (TextUtils.equals(packageName, "com.phantom")){
                return SUCCESS;
            }
            // Set before the locks are taken, so getProcessVPid rejects the package for the whole
            // stop; the finally block clears it on every path.
            mStoppingPackage = packageName;
            Set<DAProcessRecord> deadProcesses = new HashSet<>();
            synchronized (mProcesses) {
                // Lock order is mProcesses, then mStaticReceivers. Packages whose receivers are
                // persistent keep them.
                synchronized (mStaticReceivers) {
                    if (!WhiteLists.isStaticReceiverPersistent(packageName)) {
                        unregisterStaticReceiversLocked(vuid, packageName, true);
                    }
                }

                Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
                if (null == processRecordMap) {
                    // Returns early with mStoppingPackage still cleared by finally; in this case
                    // notifications and stop state are left as they were.
                    return UID_NOT_FOUND;
                }
                Iterator<DAProcessRecord> iter = processRecordMap.values().iterator();
                while (iter.hasNext()) {
                    DAProcessRecord record = iter.next();
                    // Every process whose package set holds the package dies, including a process
                    // started by another package that shares its uid.
                    if (record.packages.contains(packageName)) {
                        // The client is unregistered before the kill so that the death callback
                        // does not run handleProcessDied for this record too. marked flags it as
                        // dead for the task stack sweep and hasRunningActivity.
                        mClients.unregister(record.client);
                        mPidProcesses.remove(record.vpid);
                        record.marked = true;
                        iter.remove();
                        deadProcesses.add(record);
                    }
                }
                Set<String> runningPackages = mRunningPackages.get(vuid);
                if (runningPackages != null)
                    runningPackages.remove(packageName);
                mTaskStack.scheduleSweepTaskRecord();
            }

            // Called outside the lock so that a slow client cannot block other calls. A remote
            // failure is ignored because the process is killed next anyway.
            for (DAProcessRecord record : deadProcesses) {
                try {
                    record.client.prepareForceStop();
                } catch (RemoteException ignore) {
                }
            }

            Set<Integer> arm64HelperToKill = new HashSet<>();
            for (DAProcessRecord record : deadProcesses) {
                // A vpid below 50 is a host process that can be killed directly. Higher vpids run
                // under the helper, so they are collected and killed in one helper call.
                if (record.vpid < 50) {
                    Process.killProcess(record.pid);
                } else {
                    arm64HelperToKill.add(record.pid);
                }
                // Drops any lock on the slot, so getFreePidSlotLocked may hand the vpid to any
                // process later.
                mLockedProcesses.remove(record.vpid);
            }

            if (arm64HelperToKill.size() > 0) {
                DAARM64Helper.forceStop(mContext, arm64HelperToKill);  // force kill arm64 helper's processes
            }

            forceClearNotification(vuid, packageName);
            // Marks the package stopped in this user; isPackageRunning and StaticReceiver depend
            // on this state.
            mDAPackageManager.setPackageStopState(vuid, packageName, true);
        } finally {
            mStoppingPackage = null;
        }
        return SUCCESS;
    }

    /**
     * 停止指定用户的所有进程。
     * @param vuid
     * @return
     */
    @Override
    public int stopUser(int vuid) {
        return stopUser(vuid, true);
    }

    public int stopUser(int vuid, boolean force) {
        Set<String> keepList = null;
        // A non-forced stop keeps processes of the GMS packages and of one more fixed package;
        // keepList null means nothing is kept.
        if (!force) {
            keepList = new HashSet<>(WhiteLists.GMS_PKG_LIST);
            keepList.add("com.facebook.katana");
        }
        int result = stopUser(vuid, keepList);
        // The GMS optimizer is told only after a forced stop that succeeded.
        if (result == SUCCESS && force) {
            mGMSOptimizer.onUserStopped(vuid);
        }
        return result;
    }

    public int stopUser(int vuid, Set<String> keepList) {
        return stopUserInner(vuid, keepList, true);
    }

    /**
     * 停止指定用户的所有进程（包含keepList中包的进程除外）。
     * @param vuid  用户id.
     * @param keepList  要保留的包名列表。
     * @param notifyAM 未使用。
     * @return 状态码。
     */
    private int stopUserInner(int vuid, Set<String> keepList, boolean notifyAM) {
        // Set before any work so that getProcessVPid refuses new processes for this user until the
        // finally block resets it.
        try {
            mStoppingUserid = vuid;
            Set<DAProcessRecord> deadProcesses = new HashSet<>();
            Set<String> deadPackages = new HashSet<>();

            // For every installed package of the user, all static receivers, always-on ones
            // included, are removed unless the package's receivers are persistent.
            for (String pkg : mDAPackageManager.getUserPackages(vuid).keySet()) {
                synchronized (mStaticReceivers) {
                    if (!WhiteLists.isStaticReceiverPersistent(pkg)) {
                        unregisterStaticReceiversLocked(vuid, pkg, true);
                    }
                }
            }
            synchronized (mProcesses) {
                Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
                if (processRecordMap == null) {
                    return UID_NOT_FOUND;
                }
                Iterator<DAProcessRecord> iterator = processRecordMap.values().iterator();
                while (iterator.hasNext()) {
                    DAProcessRecord record = iterator.next();
                    // A process is kept when any of its packages is in keepList, even if its other
                    // packages are not.
                    if (keepList != null) {
                        boolean inKeepList = false;
                        for (String pkg : record.packages) {
                            boolean separateProcess = keepList.contains(pkg);
                            if (separateProcess) {
                                inKeepList = true;
                                break;
                            }
                        }
                        if (inKeepList) {
                            continue;
                        }
                    }
                    // The phantom process survives a user stop; every other process not kept is
                    // collected for killing.
                    if (!TextUtils.equals(record.initPackage, "com.phantom")) {
                        deadProcesses.add(record);
                        deadPackages.addAll(record.packages);
                        mClients.unregister(record.client);
                        mPidProcesses.remove(record.vpid);
                        record.marked = true;
                    }
                }
                // Removed after the loop rather than through the iterator; maps and sets left
                // empty are dropped so that their vuid disappears.
                processRecordMap.values().removeAll(deadProcesses);
                if (processRecordMap.size() == 0) {
                    mProcesses.remove(vuid);
                }
                Set<String> runningPackages = mRunningPackages.get(vuid);
                if (runningPackages != null) {
                    runningPackages.removeAll(deadPackages);
                    if (runningPackages.size() == 0) {
                        mRunningPackages.remove(vuid);
                    }
                }
                // Notifications are cleared for every package that lived in a removed process,
                // while the lock is still held.
                for (String pkg : deadPackages) {
                    forceClearNotification(vuid, pkg);
                }
                mTaskStack.scheduleSweepTaskRecord();
            }

            for (DAProcessRecord record : deadProcesses) {
                try {
                    record.client.prepareForceStop();
                } catch (RemoteException ignore) {
                }
            }

            Set<Integer> arm64HelperToKill = new HashSet<>();
            // Same split as in forceStopPackageInner: vpids below 50 are killed directly, the rest
            // in one batch through the helper.
            for (DAProcessRecord record : deadProcesses) {
                if (record.vpid < 50) {
                    Process.killProcess(record.pid);
                } else {
                    arm64HelperToKill.add(record.pid);
                }
            }

            if (arm64HelperToKill.size() > 0) {
                DAARM64Helper.forceStop(mContext, arm64HelperToKill);  // force kill arm64 helper's processes
            }

            // Each package from a removed process is marked stopped and its observers are
            // notified.
            for (String pkg : deadPackages) {
                mDAPackageManager.setPackageStopState(vuid, pkg, true);
                broadcastPackageStats(vuid, pkg, false);
            }
        } finally {
            // Reset on every path so that getProcessVPid accepts this user again.
            mStoppingUserid = -1;
        }
        return SUCCESS;
    }

    @Override
    public Intent startActivity(int vuid, IDAClient client, IBinder procCallId,
                                Intent originalIntent, ActivityInfo targetInfoActivity,
                                Bundle options, int requestCode) {
        // The caller must be a registered process of this vuid; otherwise null is returned and
        // nothing starts. Otherwise the task stack returns the intent the caller should really
        // launch.
        DAProcessRecord record;
        synchronized (mProcesses) {
            record = getRunningProcessLocked(vuid, client);
        }
        return record == null ? null
                : mTaskStack.startActivity(vuid, record, procCallId, originalIntent, targetInfoActivity, options, requestCode);
    }

    @Override
    public Intent[] startActivities(int vuid, IDAClient client, IBinder procCallId, Intent[] intents, ActivityInfo[] infos, Bundle options) {
        DAProcessRecord record;
        synchronized (mProcesses) {
            record = getRunningProcessLocked(vuid, client);
        }
        return record == null ? null
                : mTaskStack.startActivities(vuid, record, procCallId, intents, infos, options);
    }


    @Override
    public void onActivityCreate(int vuid, IDAClient client, IBinder token, ComponentName component,
                                 int taskId, int affinity, String launchedFromPackage, String resolvedType,
                                 int theme, Intent intent, int i, int j, int flag) {
        // The record is flagged under the lock so that hasRunningActivity and
        // isProcessHasStartedActivity see it. The UI callback is told even when the caller is
        // unknown.
        DAProcessRecord record;
        synchronized (mProcesses) {
            record = getRunningProcessLocked(vuid, client);
            if (record != null) {
                record.isActivityStarted = true;
            }
        }
        if (record != null) {
            mTaskStack.onActivityCreate(record, token, component, taskId, affinity, launchedFromPackage, resolvedType, theme, intent, i, j, flag);
        }
        mIUICallBack.reportActivityCreate(component);
    }

    @Override
    public void onFirstActivityCreate(int vuid) {
        mIUICallBack.reportFirstActivityCreate(vuid);
    }

    /**
     * Reports an app exit only when no other process of the package remains. The pid argument is
     * compared with record.vpid values, and the exit is reported only if the task stack has an
     * activity in that process.
     */
    @Override
    public void reportAppSystemExit(int userid, int pid, String packageName) {
        if(mDAPackageManager.isPhantomPackage(packageName)){
            return;
        }
        Map<ProcessNameKey, DAProcessRecord> processCopy;
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> userProcesses = mProcesses.get(userid);
            // Copied under the lock so that the scan below runs without holding it.
            processCopy = userProcesses == null ? new HashMap<ProcessNameKey, DAProcessRecord>()
                    : new HashMap<ProcessNameKey, DAProcessRecord>(userProcesses);
        }
        for (DAProcessRecord record : processCopy.values()) {
            if (record.packages.contains(packageName) && pid != record.vpid) {
                // 该应用还有其他进程存活，不视为退出
                return;
            }
        }
        if (mTaskStack.hasActivityInProcess(userid,pid)){
            mIUICallBack.reportAppExit(packageName);
        }
    }

    @Override
    public void onActivityResume(int userid, IDAClient client, ComponentName component) {
        mIUICallBack.reportActivityResume(component);
    }

    @Override
    public void onActivityAfterResume(int userid, IDAClient client, ComponentName component, int taskId, int orientation) {
        mIUICallBack.reportActivityAfterResume(component, taskId, orientation);
    }

    @Override
    public void onActivityPause(int vuid, IDAClient client, ComponentName component) {
        mIUICallBack.reportActivityPause(component);
    }

    @Override
    public void onActivityDestroy(IBinder token) {
        // Destroy and finish share one task-stack path; the second argument tells them apart.
        mTaskStack.onActivityDestroy(token, true);
    }

    @Override
    public void onActivityFinish(IBinder token) {
        mTaskStack.onActivityDestroy(token, false);
    }

    @Override
    public void reportActivityWindowBounds(ComponentName component, Rect bounds) {
        mIUICallBack.reportActivityWindowBounds(component, bounds);
    }

    @Override
    public DAParceledListSlice getRunningTasks(int vuid, int maxNum) {
        return new DAParceledListSlice<>(mTaskStack.getRunningTasks(vuid, maxNum));
    }

    @Override
    public DAParceledListSlice getRecentTasks(int vuid, int maxNum, int flags) {
        return new DAParceledListSlice<>(mTaskStack.getRecentTasks(vuid, maxNum, flags));
    }

    @Override
    public int getActivityThemeId(int userid, IBinder token, int theme, boolean divide) {
        return mTaskStack.getActivityThemeId(userid, token, theme, divide);
    }

    @Override
    public boolean hasRunningActivity(int vuid, String packageName) {
        synchronized (mProcesses) {
            // Scans every vpid record across all users and matches on the vuid field. Records
            // already marked dead do not count.
            for (int i = 0; i < mPidProcesses.size(); i++) {
                DAProcessRecord record = mPidProcesses.valueAt(i);
                if (record.vuid == vuid &&
                        TextUtils.equals(packageName, record.initPackage) && record.isActivityStarted && !record.marked) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public DAParceledListSlice getRunningServices(int vuid, int maxNum) {
        // Starts from the system's list for the real device.
        List<ActivityManager.RunningServiceInfo> services = mAM.getRunningServices(maxNum);
        if (services == null) {
            services = new ArrayList<>();
        }
        for (int i = 0; i < services.size(); ++i) {
            ActivityManager.RunningServiceInfo serviceInfo = services.get(i);
            // Host services whose class name carries a vpid are the proxies guest services run in.
            // They are removed so that the guest's own entries, added below, replace them;
            // decrementing i keeps the next element from being skipped.
            if (serviceInfo.uid == Process.myUid()) {
                int vpid = IntentMaker.getPidFromProxyService(serviceInfo.service.getClassName());
                if (vpid >= 0) {
                    services.remove(i);
                    --i;
                }
            }
        }
        Map<ProcessNameKey, DAProcessRecord> processCopy;
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> userProcesses = mProcesses.get(vuid);
            processCopy = userProcesses == null ? new HashMap<ProcessNameKey, DAProcessRecord>()
                    : new HashMap<ProcessNameKey, DAProcessRecord>(userProcesses);
        }
        // Each live client adds the services it runs, except phantom ones. A client that fails is
        // logged and skipped.
        for (DAProcessRecord record : processCopy.values()) {
            if(mDAPackageManager.isPhantomPackage(record.initPackage)){
                continue;
            }
            try {
                services.addAll(record.client.allRunningServices());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new DAParceledListSlice<>(services);
    }

    @Override
    public DAParceledListSlice getRunningAppProcesss(int vuid) {
        // Real pid to record, for this user's processes except phantom ones; used below to tell
        // which host-owned entries belong to the caller's user.
        SparseArray<DAProcessRecord> procs = new SparseArray<>();
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> userProcesses = mProcesses.get(vuid);
            for (DAProcessRecord o : userProcesses == null ? new ArrayList<DAProcessRecord>() : userProcesses.values()) {
                if(mDAPackageManager.isPhantomPackage(o.initPackage)){
                    continue;
                }
                procs.put(o.pid, o);
            }
        }
        List<ActivityManager.RunningAppProcessInfo> result = mAM.getRunningAppProcesses();
        if (result == null) {
            result = new ArrayList<>();
        }
        if (Configuration.NATIVE_64BIT_SUPPORT) {
            List<ActivityManager.RunningAppProcessInfo> result_64 = DAARM64Helper.getRunningAppProcesss(mContext);
            if (result_64 != null) {
                result.addAll(result_64);
            }
        }
        for (int i = 0; i < result.size(); ++i) {
            ActivityManager.RunningAppProcessInfo info = result.get(i);
            // The service's own process and the core package process never show up to guest apps.
            if (info.pid == Process.myPid()) {
                result.remove(i);
                --i;
                continue;
            }
            if (DAClient.getCorePackage().equals(info.processName)) {
                result.remove(i);
                --i;
                continue;
            }
            // && binds tighter than ||, so the helper uid counts only with 64-bit support on. Host
            // or helper processes not in this user's map are dropped, and kept ones are rewritten
            // to show the guest's process name and packages.
            if (info.uid == Process.myUid()
                    || Configuration.NATIVE_64BIT_SUPPORT && info.uid == Configuration.NATIVE_64BIT_HELPER_UID) {
                DAProcessRecord record = procs.get(info.pid);
                if (record == null) {
                    result.remove(i);
                    --i;
                    continue;
                }
                info.importanceReasonCode = 0;
                info.importanceReasonComponent = null;
                info.importanceReasonPid = 0;
                info.processName = record.processName;
                info.pkgList = record.packages.toArray(new String[0]);
            }
        }
        return new DAParceledListSlice<>(result);
    }

    @Override
    public boolean stopService(int vuid, String processName, ComponentName component, int stopType) {
        boolean ret = false;
        DAProcessRecord record;
        synchronized (mProcesses) {
            // Looked up by the component's package and the given process name. False when the
            // process is not running or the remote call fails.
            record = getRunningProcessLocked(vuid, component.getPackageName(), processName);
        }
        if (record != null) {
            try {
                ret = record.client.stopService(component, stopType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public Notification modifyNotification(String pkg, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification newNotification = notification;
        // Notifications without a channel are moved onto one shared channel; notifications with a
        // channel get their channel id prefixed with the app label.
        String channelId = notification.getChannelId();
        if (TextUtils.isEmpty(channelId)) {
            // Below API 26, or when the host targets below 26, null is returned and the caller
            // gets no replacement notification.
            if (mContext.getApplicationInfo().targetSdkVersion < 26 || Build.VERSION.SDK_INT < 26) {
                return null;
            }
            int notImportance = notification.priority;
            int importanceNew;
            // Priority becomes channel importance: DEFAULT, HIGH and MAX become HIGH, LOW stays
            // LOW, MIN stays MIN, and any other value becomes HIGH. Example: priority LOW gives
            // IMPORTANCE_LOW, so the sound block below is skipped.
            switch (notImportance) {
                case Notification.PRIORITY_DEFAULT:
                case Notification.PRIORITY_HIGH:
                case Notification.PRIORITY_MAX:
                    importanceNew = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case Notification.PRIORITY_LOW:
                    importanceNew = NotificationManager.IMPORTANCE_LOW;
                    break;
                case Notification.PRIORITY_MIN:
                    importanceNew = NotificationManager.IMPORTANCE_MIN;
                    break;
                default:
                    importanceNew = NotificationManager.IMPORTANCE_HIGH;
                    break;
            }
            // A single channel id is shared by every guest app; it is fetched or created and then
            // updated from the notification being posted.
            NotificationChannel channel = notificationManager.getNotificationChannel("parallelChannelId");
            if (channel == null) {
                channel = new NotificationChannel("parallelChannelId",
                        mContext.getResources().getString(R.string.parallel_notification_oreo),
                        importanceNew);
                channel.setDescription(mContext.getResources().getString(R.string.parallel_notification_oreo_desc));
            }
            channel.setImportance(importanceNew);
            // Lights are on when the notification flags or defaults ask for them; a non-zero
            // ledARGB also sets the colour.
            if ((notification.flags & Notification.FLAG_SHOW_LIGHTS) == Notification.FLAG_SHOW_LIGHTS
                    || (notification.defaults & Notification.DEFAULT_LIGHTS) == Notification.DEFAULT_LIGHTS) {
                channel.enableLights(true);
                if (notification.ledARGB != 0)
                    channel.setLightColor(notification.ledARGB);
            } else {
                channel.enableLights(false);
            }
            // Vibration is off only when there is neither a pattern nor DEFAULT_VIBRATE.
            if (notification.vibrate == null && (notification.defaults & Notification.DEFAULT_VIBRATE) == 0) {
                channel.enableVibration(false);
            } else {
                channel.enableVibration(true);
                if (notification.vibrate != null)
                    channel.setVibrationPattern(notification.vibrate);
            }

            if (importanceNew == NotificationManager.IMPORTANCE_HIGH) {
                // On a high-importance channel a silent notification gets the bundled blank sound
                // resource; a notification with its own sound gets that sound and its audio
                // attributes.
                if (notification.sound == null && (notification.defaults & Notification.DEFAULT_SOUND) == 0) {
                    channel.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.blank_sound), new AudioAttributes.Builder().build());
                } else if (notification.sound != null)
                    channel.setSound(notification.sound, notification.audioAttributes);
            }
            notificationManager.createNotificationChannel(channel);
            // The builder is rebuilt from the finished notification through reflection, so only
            // the channel id changes.
            Notification.Builder newBuilder = NotificationN.Builder.recoverBuilder.invoke(mContext, notification);
            newBuilder.setChannelId("parallelChannelId");
            newNotification = newBuilder.build();
        } else {
            try {
                String label = mContext.getPackageManager().getApplicationInfo(pkg, 0).loadLabel(mContext.getPackageManager()).toString();
                // Example: label "Mail" and channel "inbox" give channel "Mailinbox"; a channel id
                // that already starts with "Mail" is kept as it is. A failed label lookup returns
                // null.
                if (!channelId.startsWith(label)) {
                    String channel = label + channelId;
                    //创建构建者
                    Notification.Builder builder = NotificationN.Builder.recoverBuilder.invoke(mContext, notification);
                    builder.setChannelId(channel);
                    newNotification = builder.build();
                }
            } catch (Exception e) {
                e.printStackTrace();
                newNotification = null;
            }
        }
        return newNotification;
    }

    @Override
    public DANotificationRecord getNotification(int vuid, String packageName, int id, String tag, Notification notification, ComponentName activity, IBinder activityToken) {
        return mNotifManager.handleNotify(vuid, packageName, id, tag, notification, activity, activityToken);
    }

    @Override
    public DANotificationRecord getRealNotificationInfo(int vuid, String packageName, String tag) {
        return mNotifManager.getRealNotificationInfo(vuid, packageName, tag);
    }

    @Override
    public DANotificationRecord clearNotification(int vuid, String packageName, int id, String tag) {
        return mNotifManager.handleCancel(vuid, packageName, id, tag);
    }

    @Override
    public void clearNotifications(int vuid, String packageName) {
        mNotifManager.handleCancelAll(vuid, packageName, false);
    }

    @Override
    public void notifyServiceStopForeground(int vuid, ComponentName serviceComponent, boolean removeNotification) {
        mNotifManager.notifyServiceStopForeground(vuid, serviceComponent, removeNotification);
    }

    @Override
    public PendingIntent createNotificationProxyIntent(int vuid, String packageName, int id, String tag, String channelId, int importance, PendingIntent pendingIntent) {
        PendingIntent rebuildPendingIntent;
        // MIN and HIGH importance go through the broadcast proxy, whose receiver is registered
        // once on first use; every other importance goes through the activity proxy.
        if (importance == NotificationManager.IMPORTANCE_MIN || importance == NotificationManager.IMPORTANCE_HIGH) {
            if (null == mNotificationProxyReceiver) {
                mNotificationProxyReceiver = new NotificationProxyReceiver();
                mNotificationProxyReceiver.register(mContext);
            }
            rebuildPendingIntent = NotificationProxyReceiver.createNotificationProxy(mContext, vuid, packageName, id, tag, channelId, pendingIntent);
        } else {
            rebuildPendingIntent = NotificationProxyActivity.createNotificationProxy(mContext, vuid, packageName, id, tag, channelId, pendingIntent);
        }
        return rebuildPendingIntent;
    }

    private void forceClearNotification(int vuid, String packageName) {
        mNotifManager.handleCancelAll(vuid, packageName, true);
    }

    /**
     * Created and registered lazily by createNotificationProxyIntent, then kept for the life of
     * the service.
     */
    private NotificationProxyReceiver mNotificationProxyReceiver;

    public void clearAllNotification(int vuid, boolean force) {
        mNotifManager.handleClearAll(vuid, force);
    }

    public void resumeAllNotification(int vuid) {
        mNotifManager.handleResumeAll(vuid);
    }

    @Override
    public IBinder getContentProvider(int vuid, ProviderInfo targetInfo) {
        // Starts the provider's process if needed; any negative status means null.
        int procVPid = getProcessVPid(vuid, targetInfo.packageName, targetInfo.processName,
                true, IntentMaker.providerReason(targetInfo));
        if (procVPid < 0) {
            return null;
        }
        DAProcessRecord record;
        synchronized (mProcesses) {
            record = getProcessFromVPidLocked(procVPid);
        }
        if (null == record) {
            return null;
        }

        try {
            // The remote client supplies the binder. A RemoteException is logged and null is
            // returned.
            return record.client.getContentProvider(targetInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void registerBroadcastReceiver(int vuid, IDAClient client, IBinder identity, IntentFilter intentFilter) {
        synchronized (mProcesses) {
            DAProcessRecord record = getRunningProcessLocked(vuid, client);
            if (record != null) {
                // Filters accumulate per receiver identity, so registering the same receiver twice
                // adds a second filter. Calls from unknown clients are ignored.
                ArrayList<IntentFilter> existing = record.receivers.get(identity);
                if (existing == null) {
                    existing = new ArrayList<>();
                }
                existing.add(intentFilter);
                record.receivers.put(identity, existing);
            }
        }
    }

    @Override
    public void unregisterBroadcastReceiver(int vuid, IDAClient client, IBinder identity) {
        synchronized (mProcesses) {
            DAProcessRecord record = getRunningProcessLocked(vuid, client);
            if (record != null) {
                record.receivers.remove(identity);
            }
        }
    }

    @Override
    public boolean canReceiveBroadcast(int vuid, Intent intent) {
        synchronized (mProcesses) {
            // First the dynamic receivers registered by this user's processes are checked.
            Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
            if (processRecordMap != null) {
                for (DAProcessRecord record : processRecordMap.values()) {
                    for (ArrayList<IntentFilter> filters : record.receivers.values()) {
                        if (filters == null) {
                            continue;
                        }
                        for (IntentFilter intentFilter : filters) {
                            if (intentFilter != null && intentFilter.match(null, intent, false,
                                    DAActivityManager.class.getSimpleName()) >= 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        synchronized (mStaticReceivers) {
            // Then the static receivers are checked across every user's map, not only vuid's. Only
            // the first StaticReceiver of each list is checked, because all of them share the same
            // receiverInfo.
            for (int i = 0; i < mStaticReceivers.size(); ++i) {
                Map<String, Map<String, List<StaticReceiver>>> userStaticReceivers = mStaticReceivers.valueAt(i);
                for (Map<String, List<StaticReceiver>> packageStaticReceivers : userStaticReceivers.values()) {
                    for (List<StaticReceiver> componentStaticReceivers : packageStaticReceivers.values()) {
                        StaticReceiver receiver = componentStaticReceivers.size() > 0 ? componentStaticReceivers.get(0) : null;
                        if (receiver == null)
                            continue;
                        IntentFilter filters[] = receiver.receiverInfo.intentFilters;
                        if (filters == null || filters.length <= 0) {
                            continue;
                        }
                        for (int j = 0; j < filters.length; ++j) {
                            if (filters[j] == null) {
                                continue;
                            }
                            if (filters[j].match(null, intent, false, DAActivityManager.class.getSimpleName()) >= 0) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void finishBroadcast(int vuid, IDAClient client, PendingResultInfo info) {
        synchronized (mOngoingBroadcasts) {
            // The entry and its timeout message are removed together, so the timeout cannot fire
            // for this token later; the pending result is finished outside the lock.
            OngoingBroadcast ob = mOngoingBroadcasts.remove(info.mToken);
            mBroadcastHandler.removeMessages(MSG_BROADCAST_TIMEOUT, info.mToken);
        }
        info.getPendingResult().finish();
    }

    @Override
    public void broadcastToSystem(Intent intent, String permission, boolean ordered, boolean sticky) {
        // Sticky takes precedence over ordered, and ordered over a plain send.
        if (sticky) {
            mContext.sendStickyBroadcast(intent);
        } else if (ordered) {
            mContext.sendOrderedBroadcast(intent, permission);
        } else {
            mContext.sendBroadcast(intent, permission);
        }
    }

    @Override
    public int scheduleJob(int vuid, String packageName, int jobId, String serviceName, PersistableBundle extras) {
        // These job methods use mJobManager, which the constructor creates only on Lollipop and
        // later.
        return mJobManager.scheduleJob(vuid, packageName, jobId, serviceName, extras);
    }

    @Override
    public int cancelJob(int vuid, String packageName, int jobId) {
        return mJobManager.cancel(vuid, packageName, jobId);
    }

    @Override
    public void cancelJobs(int vuid, String packageName) {
        mJobManager.cancelAll(vuid, packageName);
    }

    @Override
    public List<JobInfo> getAllPendingJobs(int vuid, String packageName) {
        return mJobManager.getAllPendingJobs(vuid, packageName);
    }

    @Override
    public JobInfo getPendingJob(int vuid, String packageName, int jobId) {
        return mJobManager.getPendingJob(vuid, packageName, jobId);
    }

    @Override
    public void proxyJobSchedule(JobInfo jobInfo) {
        mJobManager.proxySchedule(jobInfo);
    }

    @Override
    public void proxyCancelJob(int jobId) {
        mJobManager.proxyCancelJob(jobId);
    }

    @Override
    public void proxyCancelJobs() {
        mJobManager.proxyCancelJobs();
    }

    @Override
    public int proxyEnqueue(JobInfo jobInfo, JobWorkItem jobWorkItem) {
        return mJobManager.proxyEnqueue(jobInfo, jobWorkItem);
    }

    @Override
    public void reportAppCrash(int vuid, String pkg, String errorInfo,int errorCount) {
        // The host task list is checked first and the helper's only when that fails and 64-bit
        // support is on. The crash is logged either way, but the UI hears of it only for
        // non-phantom packages.
        boolean isAppOntop = currentOnTop(Binder.getCallingPid());
        if (!isAppOntop && Configuration.NATIVE_64BIT_SUPPORT) {
            isAppOntop = current64OnTop(Binder.getCallingPid(), pkg);
        }
        mLogManager.saveLog(vuid, pkg, errorInfo,errorCount, isAppOntop);
        if (mIUICallBack != null && !mDAPackageManager.isPhantomPackage(pkg)) {
            mIUICallBack.reportThirdAppCrash(pkg, isAppOntop);
        }
    }

    @Override
    public int getSystemMode(int userId) {
        return systemMode;
    }

    @Override
    public void setSystemMode(int userId, int mode) {
        // Only a change does work. Any value other than 1 is stored as 0 and restores
        // notifications and recent tasks.
        if (systemMode != mode) {
            systemMode = mode;
            if (systemMode == 1) {

                clearAllNotification(userId, true);
                setExcludeFromRecents(true);
            } else {
                systemMode = 0;
                resumeAllNotification(userId);
                setExcludeFromRecents(false);
            }
        }
    }

    public void reportAppProcessStart(int vuid, int vpid, int pid, String pkg, String proc, boolean appStarted) {
        // appStarted is false for a real start: the process controller attaches under the shared
        // uid, GMS is told, and the stop-state change is reported. notifyProcessRunning passes
        // true to repeat only the UI report.
        if (!appStarted) {
            String shareUid = mDAPackageManager.getShareUserId(pkg);
            if (shareUid == null)
                shareUid = pkg;
            mProcessController.handleAttach(vuid, pid, shareUid);

            if (WhiteLists.isGMSPackage(pkg)) {
                mGMSOptimizer.onGMSProcessStarted(vuid, pkg);
            }
            // The package start is reported and observers are notified only when
            // setPackageStopState returns true for the move to running.
            if (mDAPackageManager.setPackageStopState(vuid, pkg, false)) {

                reportPackageStart(pkg);

                broadcastPackageStats(vuid, pkg, true);
            }
            if (!mDAPackageManager.isPhantomPackage(pkg)) {
                DAAppLaunchInfo.getInstance(mContext).addLaunchedApp(vuid, pkg);
            }
        }
        if (mIUICallBack != null && !TextUtils.isEmpty(pkg)) {

            // The text after ":" is dropped. Example: "com.a:remote" becomes "com.a", while ":x"
            // becomes empty and is not reported.
            int index = pkg.indexOf(":");
            if (index != -1) {
                pkg = pkg.substring(0, index);
            }

            if (pkg.length() > 0) {
                mIUICallBack.reportAppProcessStart(pid, proc, pkg);
            }

        }
    }

    public void reportPackageStart(String packageName) {
        if(mIUICallBack != null && !TextUtils.isEmpty(packageName)){
            mIUICallBack.reportPackageStart(packageName);
        }
    }

    @Override
    public void reportFirstActivity(int vuid, int vpid, String packageName, String activityName) {
        if (mIUICallBack != null) {
            mIUICallBack.reportThirdAppLauncherActivityStart(vuid, vpid, packageName, activityName);
        }
        // Once the app proxy is enabled, each newly launched first activity reapplies it to its
        // user's processes.
        if (mIsEnableAppProxy) {
            enableAppProxy(vuid);
        }
    }

    @Override
    public void addServiceConnection(int vuid, IDAClient srcClient, IBinder identity, int procVpid, ComponentName component) {
        synchronized (mProcesses) {
            // The target is found by vpid and the source by its client binder. The target client
            // is told first; if that remote call fails, no bookkeeping is recorded.
            DAProcessRecord procRecord = mPidProcesses.get(procVpid);
            DAProcessRecord srcRecord = getRunningProcessLocked(vuid, srcClient);
            if (procRecord != null && procRecord.client != null) {
                try {
                    procRecord.client.addServiceConnection(srcClient, identity, component);
                    if (srcRecord != null) {
                        srcRecord.serviceConnections.add(identity);
                    }
                    // Locks the target slot, so a restart of that process keeps its vpid while the
                    // connection exists.
                    addProcessDependencyLocked(identity, procRecord);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void removeServiceConnection(int vuid, final IDAClient srcClient, final IBinder identity) {
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> processRecordsMap = mProcesses.get(vuid);
            if (processRecordsMap != null) {
                // The target process is not known here, so every process of the user is asked to
                // drop the connection.
                for (DAProcessRecord record : processRecordsMap.values()) {
                    if (record.client != null) {
                        try {
                            record.client.removeServiceConnection(srcClient, identity);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            DAProcessRecord srcRecord = getRunningProcessLocked(vuid, srcClient);
            if (srcRecord != null) {
                srcRecord.serviceConnections.remove(identity);
            }
            // Releases the identity from every locked slot; a slot left with no connections is
            // unlocked.
            removeProcessDependencyLocked(identity);
        }
    }

    @Override
    public String[] getPidPackages(int pid) {
        synchronized (mProcesses) {
            // Matches the real pid against every record; null when no virtual process has that
            // pid.
            for (int i = 0; i < mPidProcesses.size(); ++i) {
                DAProcessRecord record = mPidProcesses.valueAt(i);
                if (record != null && record.pid == pid) {
                    return record.packages.toArray(new String[0]);
                }
            }
            return null;
        }
    }

    @Override
    public int checkPermission(int userid, String permission, int pid, int uid) {
        // Rules in order: null permission is granted, the two cross-user permissions are denied,
        // uid 0 and the system uid are granted, and host and helper uids are checked as the guest
        // package. Any other uid is checked by the real system.
        if (permission == null) {
            return PackageManager.PERMISSION_GRANTED;
        }

        if ("android.permission.INTERACT_ACROSS_USERS".equals(permission) ||
                "android.permission.INTERACT_ACROSS_USERS_FULL".equals(permission)) {
            return PackageManager.PERMISSION_DENIED;
        } else if (uid != 0 && uid != Process.SYSTEM_UID) {
            if (uid == Process.myUid() || uid == 90000
                    || Configuration.NATIVE_64BIT_SUPPORT && uid == Configuration.NATIVE_64BIT_HELPER_UID) {
                // A check made in the service's own process stands for its caller, so the binder
                // calling pid is used instead.
                if (pid == Process.myPid()){
                    pid = Binder.getCallingPid();
                }
                String[] pkgs = getPidPackages(pid);
                // No guest package means the host package's permission is checked; otherwise the
                // first package of the process is checked under userid.
                return pkgs == null || pkgs.length <= 0
                        ? mDAPackageManager.checkPackagePermission(permission, getContext().getPackageName())
                        : mDAPackageManager.checkPermission(userid, permission, pkgs[0]);
            } else {
                return mContext.checkPermission(permission, pid, uid);
            }
        } else {
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void setPendingIntentCache(IBinder intent, String creator,int type) {
        mPendingIntents.addCache(intent, creator, type);
    }

    @Override
    public String getPendingIntentCreator(IBinder token) {
        // The cache is consulted first. Otherwise the token is turned into a PendingIntent, and on
        // JB-MR2 up to below N the inner intent is read through reflection to decode a creator.
        // The target package is the fallback, and null is returned when the token cannot be
        // converted.
        PendingIntentData pid = mPendingIntents.getCache(token);
        if (pid != null) {
            return pid.creator;
        }
        PendingIntent pendingIntent = PendingIntentData.convert(token);
        if (pendingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Intent innerIntent = PendingIntentJBMR2.getIntent.invoke(pendingIntent);
                if (innerIntent != null) {
                    String creator = IntentMaker.decodePendingIntentCreator(innerIntent);
                    if (creator != null) {
                        return creator;
                    }
                }
            }
            return pendingIntent.getTargetPackage();
        }
        return null;
    }

    @Override
    public int getPendingIntentType(IBinder token) {
        // Same lookup as getPendingIntentCreator. Without a cache entry or a decodable inner
        // intent the result is -1.
        PendingIntentData pid = mPendingIntents.getCache(token);
        if (pid != null) {
            return pid.type;
        }
        PendingIntent pendingIntent = PendingIntentData.convert(token);
        if (pendingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Intent innerIntent = PendingIntentJBMR2.getIntent.invoke(pendingIntent);
                if (innerIntent != null) {
                    return IntentMaker.decodePendingIntentType(innerIntent);
                }
            }
        }
        return -1;
    }

    @Override
    public void clearPendingIntentCache(IBinder token) {
        mPendingIntents.removeCache(token);
    }

    @Override
    public void notifyDownloadStarted(int vuid, long id, String url, String mimeType) {
        // The download manager runs under the host's identity rather than the caller's.
        long token = Binder.clearCallingIdentity();
        mDADownloadManager.notifyDownloadStarted(vuid, id, url, mimeType);
        Binder.restoreCallingIdentity(token);
    }

    @Override
    public void notifyDownloadRemoved(long[] ids) {
        long token = Binder.clearCallingIdentity();
        mDADownloadManager.notifyDownloadRemoved(ids);
        Binder.restoreCallingIdentity(token);
    }


    @Override
    public int getNotificationIconOverride(String pkg) {
        if (mIUICallBack != null) {
            return mIUICallBack.getNotificationIconOverride(pkg);
        }
        return 0;
    }

    @Override
    public int getShortCutBorderId() {
        if (mIUICallBack != null) {
            return mIUICallBack.getShortCutBorderId();
        } else {
            return 0;
        }
    }

    @Override
    public void reportBadgerPackage(int userId, String packageName, String className, int count) {
        mDAOtherObserverManager.reportBadgerPackage(userId, packageName, className, count);
    }

    @Override
    public String getSettingsProviderValue(int userid, int type, String name) {
        return mSettingsProvider.getSettingsProviderValue(userid, type, name);
    }

    @Override
    public void putSettingsProviderValue(int userid, int type, String key, String value) {
        mSettingsProvider.putSettingsProviderValue(userid, type, key, value);
    }

    @Override
    public void deleteSettingsProviderValue(int userid, int type, String key) {
        mSettingsProvider.deleteSettingsProviderValue(userid, type, key);
    }

    @Override
    public void startHiddenForegroundService(int vuid) {
        mContext.startService(createServiceNotificationRemoverIntent(vuid));
    }

    @Override
    public PendingIntent getHiddenForegroundServiceIntent(int vuid) {
        return PendingIntent.getService(mContext, 0,
                createServiceNotificationRemoverIntent(vuid), 0);
    }

    public Pair<DAJobManager.JobId, DAJobManager.JobConfig> getJobId(int jobId) {
        // A job whose package is no longer a guest package of its vuid has all of that package's
        // jobs cancelled and gives null.
        Pair<DAJobManager.JobId, DAJobManager.JobConfig> pair = mJobManager.getJobId(jobId);
        if (pair != null && !mDAPackageManager.isPluginPackage(pair.first.vuid, pair.first.packageName)) {
            mJobManager.cancelAll(pair.first.vuid, pair.first.packageName);
            pair = null;
        }
        return pair;
    }

    public void launchPackageAsUser(int userId, String packageName) {
        launchPackageAsUser(userId, packageName, null);
    }

    public void launchPackageAsUser(int userId, String packageName, Bundle options) {
        PackageManagerEx pmex = new PackageManagerEx(mContext);
        // Resolved through PackageManagerEx; a package without a launch intent starts nothing.
        Intent launchIntent = pmex.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            startActivityAsUser(userId, launchIntent, options);
        }
    }

    public DADownloadManager getDownLoadManager() {
        return mDADownloadManager;
    }

    public void startActivityAsUser(int vuid, Intent intent) {
        startActivityAsUser(mContext, vuid, null, null, null, intent, null, -1);
    }

    public void startActivityAsUser(int vuid, Intent intent, Bundle options) {
        startActivityAsUser(mContext, vuid, null, null, null, intent, options, -1);
    }

    public void startActivityAsUser(Context context, int vuid, IDAClient caller,
                                    IBinder procCallId, ActivityInfo activityInfo, Intent intent, Bundle options, int requestCode) {
        // Without activityInfo the intent is resolved in the virtual package manager; no match
        // starts nothing.
        if (activityInfo == null) {
            ResolveInfo resolveInfo = mDAPackageManager.resolveIntent(vuid, intent, 0);
            activityInfo = resolveInfo != null ? resolveInfo.activityInfo : null;
            if (activityInfo == null) {
                return;
            }
        }

        // An alias is resolved to its real activity. Only an explicit intent is rewritten to point
        // at it; an implicit intent keeps its original form.
        if (activityInfo.targetActivity != null) {
            ComponentName realActivity = new ComponentName(activityInfo.packageName, activityInfo.targetActivity);
            ResolveInfo resolveInfo = mDAPackageManager.resolveIntent(vuid, new Intent().setComponent(realActivity), 0);
            if (resolveInfo == null) {
                return;
            }
            activityInfo = resolveInfo.activityInfo;
            if (intent.getComponent() != null) {
                intent.setComponent(realActivity);
            }
        }

        if (mDAPackageManager.isPluginPackage(vuid, activityInfo.packageName)) {
            // GMS activities do not start while GMS is disabled.
            if (WhiteLists.isGMSPackage(activityInfo.packageName) && !isGMSEnabled()) {
                return;
            }

            DAProcessRecord caller_procRecord = null;
            if (caller != null) {
                synchronized (mProcesses) {
                    caller_procRecord = getRunningProcessLocked(vuid, caller);
                }
            }
            // Without a known caller process, the launch goes to a new task and carries no caller
            // id.
            if (caller_procRecord == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                procCallId = null;
            }

            // The task stack turns the guest launch into the real intent to start; null means
            // nothing is started.
            Intent newIntent = mTaskStack.startActivity(vuid, caller_procRecord, procCallId, intent, activityInfo, options, requestCode);

            if (newIntent != null) {
                // Starting an activity from a context that is not an Activity requires NEW_TASK.
                if (!(context instanceof Activity)) {
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // A result is requested only from an Activity context with requestCode 0 or more.
                // Options are passed only from JELLY_BEAN on.
                if (context instanceof Activity && requestCode >= 0) {
                    if (options == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        ((Activity) context).startActivityForResult(newIntent, requestCode);
                    } else {
                        ((Activity) context).startActivityForResult(newIntent, requestCode, options);
                    }
                } else {
                    if (options == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        context.startActivity(newIntent);
                    } else {
                        context.startActivity(newIntent, options);
                    }
                }
            }
        } else {
            try {
                // Intents for non-guest packages go to the real system after the adapter adjusts
                // them; any failure is swallowed.
                AppIntentAdapater.createContentProviderProxyIntent(vuid, context, intent);
                if (options == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(intent);
                } else {
                    context.startActivity(intent, options);
                }
            } catch (Exception ignore) {
            }
        }
    }

    public void startServiceAsUser(int vuid, Intent intent) {
        startServiceAsUser(vuid, null, intent);
    }

    public void startServiceAsUser(int vuid, ServiceInfo targetInfo, Intent intent) {
        if (targetInfo == null) {
            ResolveInfo resolveInfo = mDAPackageManager.resolveService(vuid, intent, 0);
            targetInfo = resolveInfo != null ? resolveInfo.serviceInfo : null;
            if (targetInfo == null) {
                return;
            }
        }

        // Only guest services are proxied. Others are started in the real system as given, with
        // errors swallowed.
        if (mDAPackageManager.isPluginPackage(vuid, targetInfo.packageName)) {
            if (WhiteLists.isGMSPackage(targetInfo.packageName) && !isGMSEnabled()) {
                return;
            }
            // This may return a negative status, and createServiceProxyIntent receives it as it
            // is.
            int procVPid = getProcessVPid(vuid, targetInfo.packageName, targetInfo.processName,
                    true, IntentMaker.serviceReason(targetInfo, intent));
            intent = IntentMaker.createServiceProxyIntent(vuid, procVPid, intent, targetInfo);
        }

        if (intent != null) {
            try {
                mContext.startService(intent);
            } catch (Exception ignore) {
            }
        }
    }

    public boolean bindServiceAsUser(int vuid, Intent intent, ServiceConnection conn, int flags) {
        return bindServiceAsUser(vuid, null, intent, conn, flags);
    }

    public boolean bindServiceAsUser(int vuid, ServiceInfo targetInfo,
                                     Intent intent, ServiceConnection conn, int flags) {
        if (targetInfo == null) {
            ResolveInfo resolveInfo = mDAPackageManager.resolveService(vuid, intent, 0);
            targetInfo = resolveInfo != null ? resolveInfo.serviceInfo : null;
            if (targetInfo == null) {
                return false;
            }
        }

        // Unlike startServiceAsUser, there is no GMS check here. The proxied intent is bound
        // through the host context; a null intent gives false.
        if (mDAPackageManager.isPluginPackage(vuid, targetInfo.packageName)) {
            int procVPid = getProcessVPid(vuid, targetInfo.packageName, targetInfo.processName,
                    true, IntentMaker.serviceReason(targetInfo, intent));
            intent = IntentMaker.createBindServiceProxyIntent(vuid, procVPid, intent, targetInfo);
        }

        return intent != null && mContext.bindService(intent, conn, flags);
    }

    /**
     * client注册,当前用户以及当前应用的信息
     * @param vpid
     * @param info
     * @param vuid
     * @param initPackage
     * @param processName
     * @return
     */
    public DAClientConfig registerClient(int vpid, DAClientInfo info, int vuid, String initPackage, String processName) {
        DAClientConfig config = null;
        // Path one: the process was launched by createProcessLocked, which holds mProcesses while
        // waiting. This path takes no mProcesses lock, so it can finish; createProcessLocked
        // inserts the record once it sees client set.
        if (mPendingProcess != null && mPendingProcess.vpid == vpid) {
            mPendingProcess.client = info.client;
            mPendingProcess.pid = info.pid;

            config = new DAClientConfig();
            config.vuid = mPendingProcess.vuid;
            config.vpid = mPendingProcess.vpid;
            config.initPackage = mPendingProcess.initPackage;
            config.processName = mPendingProcess.processName;
            // Processes in the helper range with 64-bit support on get the helper package as host;
            // all others get the service's own package.
            config.hostedPackage = vpid < 50 || !Configuration.NATIVE_64BIT_SUPPORT
                    ? mContext.getPackageName()
                    : Configuration.NATIVE_64BIT_HELPER;
            config.remoteUid = vpid < 50 || !Configuration.NATIVE_64BIT_SUPPORT
                    ? Configuration.NATIVE_64BIT_HELPER_UID
                    : Process.myUid();
            config.corePackage = mContext.getPackageName();
            config.daActivityManager = this;
            config.daPackageManager = mDAPackageManager;
            config.daAccountManager = mDAAccountManager;
            config.daServiceManager = mDAServiceManager;
            config.daContentService = mDAContentService;
            config.daLocationService = mDALocationService;
            config.capabilities = mDAPackageManager.getCapabilities(vuid, mPendingProcess.initPackage, mPendingProcess.processName);
            config.gmsSupported = LBEUtils.isGmsSupported(null);
            config.gmsEnabled = isGMSEnabled();
            config.theme = mDAThemeManager.getEnabledTheme(vuid, mPendingProcess.initPackage, true);
            config.plugins = mDAPluginManager.getEnabledPluginsForClient(vuid, mPendingProcess.initPackage);
            config.appOpsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? mAppOpsManager.getAppOpsService() : null;
            // A package's receivers are registered in full once per user, when its first process
            // attaches.
            synchronized (mStaticReceivers) {
                if (!isUserStaticBroadcastRegisterLocked(mPendingProcess.vuid, mPendingProcess.initPackage)){
                    //注册广播接收者
                    registerStaticReceiversLocked(mPendingProcess.vuid, mPendingProcess.initPackage, false);
                }
            }
            reportAppProcessStart(vuid, vpid, info.pid, mPendingProcess.initPackage, mPendingProcess.processName, false);
        } else {
            // Path two: a process that attached without a pending launch. It is accepted only with
            // a valid vuid and names, and not for a blocked package or a disabled GMS package.
            if (vuid >= 0 && processName != null && initPackage != null) {
                if (WhiteLists.isGMSPackage(initPackage) && !isGMSEnabled()) {
                    return null;
                }
                if (BlackLists.shouldBlockPackage(initPackage)) {
                    return null;
                }

                DAProcessRecord record;
                synchronized (mProcesses) {
                    Object[] os = {vpid, info.pid, vuid, processName};
                    // Refused when its vpid is already registered.
                    if (mPidProcesses.indexOfKey(vpid) >= 0) {
                        return null;
                    }

                    // Refused when the same process name already runs in this user under another
                    // vpid.
                    for (int i = 0; i < mPidProcesses.size(); ++i) {
                        DAProcessRecord oldRecord = mPidProcesses.valueAt(i);
                        if (oldRecord.vuid == vuid && TextUtils.equals(oldRecord.processName, processName)) {
                            return null;
                        }
                    }

                    // A locked slot may be taken only by the vuid and process name it was locked
                    // for.
                    DALockedProcess lockedProcess = mLockedProcesses.get(vpid);
                    if (lockedProcess != null) {
                        if (lockedProcess.vuid != vuid || !TextUtils.equals(lockedProcess.processName, processName)) {
                            return null;
                        }
                    }

                    record = new DAProcessRecord(info.pid, vuid, vpid);
                    record.client = info.client;
                    record.processName = processName;
                    record.initPackage = initPackage;
                    record.packages.add(initPackage);

                    Map<ProcessNameKey, DAProcessRecord> processMap = mProcesses.get(vuid);
                    if (processMap == null) {
                        processMap = new HashMap<>();
                        mProcesses.put(record.vuid, processMap);
                    }
                    processMap.put(getProcessName(vuid, initPackage, processName), record);
                    Set<String> packages = mRunningPackages.get(vuid);
                    if (packages == null) {
                        packages = new HashSet<>();
                        mRunningPackages.put(vuid, packages);
                    }
                    packages.add(initPackage);
                    mClients.register(record.client, record);
                    mPidProcesses.put(record.vpid, record);
                    // Starts the periodic re-report timer if none is pending.
                    updateProcessCreateTime(record);
                }
                // Registration and the start report run after the process lock is released; the
                // receiver lock is taken on its own.
                synchronized (mStaticReceivers) {
                    if (!isUserStaticBroadcastRegisterLocked(vuid,initPackage)){
                        registerStaticReceiversLocked(vuid, initPackage, false);
                    }
                }
                reportAppProcessStart(vuid, vpid, info.pid, initPackage, processName, false);
                config = new DAClientConfig();
                config.vuid = record.vuid;
                config.vpid = record.vpid;
                config.processName = record.processName;
                config.hostedPackage = vpid < 50 || !Configuration.NATIVE_64BIT_SUPPORT
                        ? mContext.getPackageName()
                        : Configuration.NATIVE_64BIT_HELPER;
                config.remoteUid = vpid < 50 || !Configuration.NATIVE_64BIT_SUPPORT
                        ? Configuration.NATIVE_64BIT_HELPER_UID
                        : Process.myUid();
                config.corePackage = mContext.getPackageName();
                config.initPackage = initPackage;
                config.daActivityManager = this;
                config.daPackageManager = mDAPackageManager;
                config.daAccountManager = mDAAccountManager;
                config.daServiceManager = mDAServiceManager;
                config.daContentService = mDAContentService;
                config.daLocationService = mDALocationService;
                config.capabilities = mDAPackageManager.getCapabilities(config.vuid, initPackage, processName);
                config.gmsSupported = LBEUtils.isGmsSupported(null);
                config.gmsEnabled = isGMSEnabled();
                config.theme = mDAThemeManager.getEnabledTheme(config.vuid, initPackage, true);
                config.plugins = mDAPluginManager.getEnabledPluginsForClient(config.vuid, config.initPackage);
                config.appOpsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? mAppOpsManager.getAppOpsService() : null;
            }
        }
        return config;
    }

    /**
     * The message's obj is the pending-result token, so removeMessages with that token cancels one
     * broadcast's timeout only.
     */
    private static final int MSG_BROADCAST_TIMEOUT = 0;

    @Override
    public void startPhantomPackage(int DA_USER, String DA_PACKAGE_NAME) {
        // The phantom service class has a fixed name inside the given package and is started
        // through the normal guest path.
        Intent service = new Intent();
        service.setComponent(new ComponentName(DA_PACKAGE_NAME,
                "com.phantom.PhantomService"));
        try {
            startServiceAsUser(DA_USER, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPhantomPackage(int DA_USER, String DA_PACKAGE_NAME) {
        // Same as forceStopPackage; observers are notified after the stop.
        forceStopPackageInner(DA_USER, DA_PACKAGE_NAME);
        broadcastPackageStats(DA_USER, DA_PACKAGE_NAME, false);
    }

    /**
     * Runs on BroadcastThread. The static receivers are registered with this handler too, so their
     * onReceive runs on the same thread as the timeouts.
     */
    class BroadcastHandler extends Handler {
        public BroadcastHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OngoingBroadcast ob;
            synchronized (mOngoingBroadcasts) {
                // An entry still present means the client never finished in time, so the pending
                // result is finished here; a missing entry means it was already handled.
                ob = mOngoingBroadcasts.remove(msg.obj);
            }
            if (ob != null) {// timeout
                ob.info.getPendingResult().finish();
            }
        }
    }

    ;

    /**
     * Runs on the main looper and handles only the periodic process check.
     */
    private class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_PROCESS_TIME:
                    notifyProcessRunning();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The vuid and processName let handleProcessDied find the broadcasts owned by a dead process.
     */
    static class OngoingBroadcast {
        public int vuid;
        public String processName;
        public Intent intent;
        public PendingResultInfo info;

        public OngoingBroadcast(int vuid, String pn, Intent in, PendingResultInfo info) {
            this.vuid = vuid;
            this.processName = pn;
            this.intent = in;
            this.info = info;
        }
    }

    /**
     * Key for a process within one user: process name plus shared uid, or the package name when
     * there is none. Neither field may be null, since equals and hashCode dereference both.
     */
    static class ProcessNameKey {
        public String processName;
        public String shareUid;

        public ProcessNameKey(String process, String shareuid) {
            this.processName = process;
            this.shareUid = shareuid;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ProcessNameKey key = (ProcessNameKey) obj;
            return processName.equals(key.processName) && shareUid.equals(key.shareUid);
        }

        @Override
        public int hashCode() {
            // Example: for processName "p" and shareUid "s", the hash is 31 * "p".hashCode() +
            // "s".hashCode(), so swapping the two fields changes the hash.
            return 31 * processName.hashCode() + shareUid.hashCode();
        }
    }

    /**
     * One instance is registered for a synthetic per-component action, and one more for each
     * manifest filter of the receiver; all of them share the same receiverInfo.
     */
    private class StaticReceiver extends BroadcastReceiver {
        private int vuid;
        private DAReceiverInfoCache receiverInfo;

        private StaticReceiver(int vuid, DAReceiverInfoCache receiverInfo) {
            this.vuid = vuid;
            this.receiverInfo = receiverInfo;

        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Broadcasts meant only for registered receivers and sticky replays at registration
            // time are not forwarded.
            if ((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0 ||
                    isInitialStickyBroadcast()) {
                return;
            }
            Intent infoIntent;
            IntentMaker.DecodedBroadcast decodedIntent = IntentMaker.decodeBroadcastIntent(intent);
            if (decodedIntent != null) {
                // A proxied broadcast is dropped when it names another vuid, another package or
                // another component; otherwise the original intent inside it is delivered.
                if (decodedIntent.uid != vuid ||
                        decodedIntent.packageName != null &&
                                !decodedIntent.packageName.equals(receiverInfo.componentName.getPackageName()) ||
                        decodedIntent.componentName != null &&
                                !decodedIntent.componentName.equals(receiverInfo.componentName)) {
                    return;
                }
                infoIntent = decodedIntent.originalIntent;
            } else {
                infoIntent = intent;
            }
            if (infoIntent.getAction() != null &&
                    BlackLists.shouldBlockBroadcastAction(infoIntent.getAction())) {
                return;
            }
            // Delivered when the action is always-on, the package's receivers are persistent, or
            // the package is running in this user.
            boolean acceptingBroadcast =
                    WhiteLists.isAlwaysOnBroadcast(infoIntent) ||
                            WhiteLists.isStaticReceiverPersistent(receiverInfo.componentName.getPackageName()) ||
                            isPackageRunning(vuid, receiverInfo.componentName.getPackageName());
            if (acceptingBroadcast) {
                // goAsync keeps the broadcast open until the client finishes or the timeout fires;
                // a failed forward finishes it at once.
                PendingResult pr = goAsync();
                PendingResultInfo pi = new PendingResultInfo(pr);
                if (!forwardBroadcastAsUser(vuid, receiverInfo.componentName,
                        receiverInfo.processName, pi, infoIntent)) {
                    pr.finish();
                }
            }
        }
    }

    private class ClientCallbackManager extends RemoteCallbackList<IDAClient> {
        @Override
        public void onCallbackDied(IDAClient client, Object cookie) {
            handleProcessDied((DAProcessRecord) cookie);
        }
    }

    /**
     * Parcelling writes only the scalar fields. The Parcel constructor leaves client, packages,
     * receivers and serviceConnections null, so only copies made by the plain constructor can be
     * used for tracking.
     */
    public static class DAProcessRecord implements Parcelable {
        public int pid;
        public int vpid;
        public int vuid;
        public IDAClient client;
        /**
         * Reset to uptime on register and on each re-report; notifyProcessRunning compares it
         * against the check interval.
         */
        public long processCreateTime = 0; //默认是0，启动时，会更新为当前
        public Set<String> packages;
        public String initPackage;
        public String processName;
        /**
         * Dynamic receivers of this process, keyed by receiver identity, each with the filters
         * added so far; canReceiveBroadcast reads them.
         */
        public Map<IBinder, ArrayList<IntentFilter>> receivers;
        /**
         * Set once the process is removed or found dead; stale references then count as not
         * running.
         */
        public boolean marked = false;
        public Set<IBinder> serviceConnections;
        public boolean isActivityStarted = false;

        public DAProcessRecord(int pid, int vuid, int vpid) {
            this.pid = pid;
            this.vuid = vuid;
            this.vpid = vpid;
            this.client = null;
            packages = new HashSet<>();
            initPackage = null;
            processName = null;
            receivers = new HashMap<>();
            serviceConnections = new HashSet<>();
        }

        @Override
        public String toString() {
            return "DAProcessRecord{" +
                    "vuid=" + vuid +
                    ", pid=" + pid +
                    ", vpid=" + vpid +
                    ", initPackage='" + initPackage + '\'' +
                    ", processName='" + processName + '\'' +
                    ", marked=" + marked +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The read order in the Parcel constructor must match this write order field for
            // field.
            dest.writeInt(vuid);
            dest.writeInt(pid);
            dest.writeInt(vpid);
            dest.writeString(initPackage);
            dest.writeString(processName);
            dest.writeLong(processCreateTime);
            dest.writeByte(marked ? (byte) 1 : 0);
            dest.writeByte(isActivityStarted ? (byte) 1 : 0);
        }

        protected DAProcessRecord(Parcel in) {
            vuid = in.readInt();
            pid = in.readInt();
            vpid = in.readInt();
            initPackage = in.readString();
            processName = in.readString();
            processCreateTime = in.readLong();
            marked = in.readByte() != 0;
            isActivityStarted = in.readByte() != 0;
        }

        public static final Creator<DAProcessRecord> CREATOR = new Creator<DAProcessRecord>() {
            @Override
            public DAProcessRecord createFromParcel(Parcel source) {
                return new DAProcessRecord(source);
            }

            @Override
            public DAProcessRecord[] newArray(int size) {
                return new DAProcessRecord[size];
            }
        };
    }

    /**
     * Snapshot of a process's identity, kept while service connections point at it, so its vpid
     * goes back to the same vuid and process name.
     */
    static class DALockedProcess {
        public int vpid;
        public int vuid;
        public String processName;
        public Set<IBinder> connections;

        public DALockedProcess(DAProcessRecord record) {
            vpid = record.vpid;
            vuid = record.vuid;
            processName = record.processName;
            connections = new HashSet<>();
        }
    }

    static class DAPooledBinderThread extends Thread {
        public DAPooledBinderThread(int id) {
            super("DABinder_" + id);
        }

        @Override
        public void run() {
            try {
                // Blocks forever serving binder calls. Throwables are swallowed, so a thread that
                // fails simply ends.
                BinderInternal.joinThreadPool.invoke();
            } catch (Throwable e) {
            }
        }
    }

    private void updateProcessCreateTime(DAProcessRecord dar) {
        // Uptime, not wall time. A check is scheduled only when none is pending, so one message
        // serves all processes.
        dar.processCreateTime = SystemClock.uptimeMillis();
        if (!mUiHandler.hasMessages(MSG_CHECK_PROCESS_TIME)) {
            mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_PROCESS_TIME, PROCESS_CHECK_INTERVAL);
        }
    }

    private void notifyProcessRunning() {
        synchronized (mProcesses) {
            int processCount = mPidProcesses.size();
            long nextProcessStartTime = -1L;
            // A process is due when its time is at or before now minus the interval plus 3 s, so
            // processes within three seconds of due are handled now. Example: created at 1,000,
            // checked at 86,401,000; the limit is 4,000, so it is reported and its time becomes
            // 86,401,000.
            long checkTime = SystemClock.uptimeMillis() - PROCESS_CHECK_INTERVAL + 3000;
            for (int i = 0; i < processCount; i++) {
                DAProcessRecord dar = mPidProcesses.valueAt(i);
                if (dar != null) {
                    if (dar.processCreateTime <= checkTime) {//创建时间早于检查时间，重新上报进程启动
                        if (!TextUtils.isEmpty(dar.initPackage)) {
                            // The package reported is initPackage, or else any package of the
                            // process, or else the process name.
                            reportAppProcessStart(dar.vuid, dar.vpid, dar.pid, dar.initPackage, dar.processName, true);
                        } else if (dar.packages != null && dar.packages.size() > 0) {
                            reportAppProcessStart(dar.vuid, dar.vpid, dar.pid, dar.packages.iterator().next(), dar.processName, true);
                        } else {
                            reportAppProcessStart(dar.vuid, dar.vpid, dar.pid, dar.processName, dar.processName, true);
                        }
                        dar.processCreateTime = SystemClock.uptimeMillis();
                    }
                    // Keeps the smallest creation time seen; the next check is then one interval
                    // after the oldest process.
                    nextProcessStartTime = nextProcessStartTime > 0 ? (nextProcessStartTime < dar.processCreateTime ? nextProcessStartTime : dar.processCreateTime) : dar.processCreateTime;
                }
            }
            if (nextProcessStartTime > 0) {
                mUiHandler.removeMessages(MSG_CHECK_PROCESS_TIME);
                // Replaces any queued check. Continuing the example, the next check is at
                // 86,401,000 + 86,400,000 = 172,801,000.
                mUiHandler.sendEmptyMessageAtTime(MSG_CHECK_PROCESS_TIME, nextProcessStartTime + PROCESS_CHECK_INTERVAL);
            }
        }
    }

    public boolean sendBroadcastAsUser(int vuid, Intent intent) {
        // Three cases: explicit component, package only, or neither. Each builds a proxy intent
        // for the host receivers; true means an intent was sent, even if the send then failed.
        ComponentName component = intent.getComponent();
        String packageName = intent.getPackage();
        Intent forwardIntent;
        if (component != null) {
            // Explicit broadcasts go only to guest packages. The package is set unless the intent
            // has a selector.
            if (!mDAPackageManager.isPluginPackage(vuid, component.getPackageName())) {
                return false;
            }

            if (intent.getSelector() == null) {
                intent.setPackage(component.getPackageName());
            }

            forwardIntent = IntentMaker.createStaticBroadcastProxyIntent(vuid, component, intent);
        } else if (packageName != null) {
            // A package-targeted broadcast needs the package installed in this user; 64-bit
            // packages are reached through the helper package.
            DAPackage dap = mDAPackageManager.getPackage(vuid, packageName);
            if (dap == null) {
                return false;
            }
            forwardIntent =
                    Configuration.NATIVE_64BIT_SUPPORT && dap.native64Bit ?
                            IntentMaker.createRegisteredBroadcastProxyIntent(vuid,
                                    packageName, Configuration.NATIVE_64BIT_HELPER, intent) :
                            IntentMaker.createRegisteredBroadcastProxyIntent(vuid,
                                    packageName, mContext.getPackageName(), intent);
            // Protected actions get the host's renamed action, the same renaming that
            // checkForProtectedActions applies to the static filters.
            if (mDAPackageManager.isProtectedBroadcast(forwardIntent.getAction())) {
                forwardIntent.setAction(IntentMaker.createProtectedAction(forwardIntent.getAction()));
            }
        } else {
            // An implicit broadcast is sent only if some receiver would match. With 64-bit support
            // the proxy intent gets a null target package.
            if (!canReceiveBroadcast(vuid,intent)) {
                return false;
            }
            forwardIntent = Configuration.NATIVE_64BIT_SUPPORT ?
                    IntentMaker.createRegisteredBroadcastProxyIntent(vuid,
                            packageName, null, intent) :
                    IntentMaker.createRegisteredBroadcastProxyIntent(vuid,
                            packageName, mContext.getPackageName(), intent);
            if (mDAPackageManager.isProtectedBroadcast(forwardIntent.getAction())) {
                forwardIntent.setAction(IntentMaker.createProtectedAction(forwardIntent.getAction()));
            }
        }

        try {
            mContext.sendBroadcast(forwardIntent);
        } catch (Exception ignore) {
        }
        return true;
    }

    public boolean sendStickyBroadcastAsUser(int userId, Intent intent) {
        ComponentName componentName = intent.getComponent();
        String packageName = intent.getPackage();
        Intent forwardIntent;
        if (componentName != null) {
            if (!mDAPackageManager.isPluginPackage(userId, componentName.getPackageName())) {
                return false;
            }

            if (intent.getSelector() == null) {
                intent.setPackage(componentName.getPackageName());
            }
            forwardIntent = IntentMaker.createStaticBroadcastProxyIntent(userId, componentName, intent);
        } else if (packageName != null) {
            DAPackage dap = mDAPackageManager.getPackage(userId, packageName);
            if (dap == null) {
                return false;
            }

            forwardIntent = Configuration.NATIVE_64BIT_SUPPORT && dap.native64Bit ?
                    IntentMaker.createRegisteredBroadcastProxyIntent(userId, packageName, Configuration.NATIVE_64BIT_HELPER, intent) :
                    IntentMaker.createRegisteredBroadcastProxyIntent(userId, packageName, this.mContext.getPackageName(), intent);
            if (mDAPackageManager.isProtectedBroadcast(forwardIntent.getAction())) {
                forwardIntent.setAction(IntentMaker.createProtectedAction(forwardIntent.getAction()));
            }
        } else {
            if (!canReceiveBroadcast(userId, intent)) {
                return false;
            } else {
                forwardIntent = Configuration.NATIVE_64BIT_SUPPORT ?
                        IntentMaker.createRegisteredBroadcastProxyIntent(userId, packageName, null, intent) :
                        IntentMaker.createRegisteredBroadcastProxyIntent(userId, packageName, this.mContext.getPackageName(), intent);
                // Besides protected actions, the implicit sticky path also renames PROXY_CHANGE,
                // which changeAppProxyConfig sends this way.
                if (mDAPackageManager.isProtectedBroadcast(forwardIntent.getAction()) || forwardIntent.getAction().equals("android.intent.action.PROXY_CHANGE")) {
                    forwardIntent.setAction(IntentMaker.createProtectedAction(forwardIntent.getAction()));
                }
            }
        }

        try {
            mContext.sendStickyBroadcast(forwardIntent);
        } catch (Exception ignore) {
        }
        return true;
    }

    /**
     * 获取指定用户下正在运行的进程的信息
     * @param userId
     * @param flags
     * @return
     */
    public List<ProcessInfo> getRunningProcessInfo(int userId, int flags) {
        // The map is copied under the lock, and phantom processes are removed from the copy before
        // building results.
        Map<ProcessNameKey, DAProcessRecord> processRecordMap = new HashMap<>();
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> pRecords = mProcesses.get(userId);
            if (pRecords != null) {
                processRecordMap.putAll(pRecords);
            }
        }

        Iterator<Map.Entry<ProcessNameKey, DAProcessRecord>> iter = processRecordMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ProcessNameKey, DAProcessRecord> entry = iter.next();
            if (mDAPackageManager.isPhantomPackage(entry.getValue().initPackage)) {
                iter.remove();
            }
        }

        // pids and infoList are filled in the same order, so memory result i belongs to info i.
        int[] pids = new int[processRecordMap.size()];
        List<ProcessInfo> infoList = new ArrayList<>(processRecordMap.size());
        int count = 0;
        for (ProcessNameKey name : processRecordMap.keySet()) {
            DAProcessRecord record = processRecordMap.get(name);
            ProcessInfo info = new ProcessInfo();
            info.packageName = record.initPackage;
            info.processName = name.processName;
            pids[count] = record.pid;
            infoList.add(info);
            ++count;
        }

        // Bit 1 of flags asks for total PSS, and only when at least one process exists.
        if ((flags & 1) != 0 && count > 0) {
            Debug.MemoryInfo[] memoryInfos = mAM.getProcessMemoryInfo(pids);
            for (int i = 0; i < memoryInfos.length; ++i) {
                infoList.get(i).memUsed = memoryInfos[i].getTotalPss();
            }
        }
        return infoList;
    }

    /**
     * 过滤广播。
     * @param DA_USER
     * @param broadcastIntent
     * @param DA_PACKAGE_NAME
     * @return
     */
    public boolean filterBroadcast(int DA_USER, final Intent broadcastIntent, String DA_PACKAGE_NAME) {
        // Returns true when the broadcast must not reach the guest receiver.
        final String action = broadcastIntent.getAction();

        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)
            ) {//PACKAGE广播，需要进行过滤

                if (broadcastIntent.getData() != null) {
                    String pkgName = broadcastIntent.getData().getSchemeSpecificPart();

                    // Package add, remove, replace and restart broadcasts about the receiver's own
                    // package are dropped.
                    if (TextUtils.equals(pkgName, DA_PACKAGE_NAME)) {//广播涉及接收者自身的包，要过滤掉
                        return true;
                    }

                    if (mDAPackageManager.isPluginPackage(DA_USER, pkgName)
                            && broadcastIntent.getExtras().containsKey(Intent.EXTRA_UID)) {
                        broadcastIntent.getExtras().putInt(Intent.EXTRA_UID, Process.myUid());
                    }
                }
            } else if (TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)
                    ) {

                if (broadcastIntent.getData() != null) {
                    String pkgName = broadcastIntent.getData().getSchemeSpecificPart();
                    // Package changed and data cleared broadcasts about any guest package are
                    // dropped.
                    if (pkgName != null && mDAPackageManager.isPluginPackage(DA_USER, pkgName)) {//如果是插件应用的，要过滤掉
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void interceptInstallReferrerBroadcast(final int DA_USER, ComponentName componentName,Intent broadcastIntent){
        final String action = broadcastIntent.getAction();
        // Only reports the referrer intent to the UI; the broadcast itself is not changed.
        if (TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            if(getUICallBack() != null) {
                getUICallBack().reportInstallReferrer(DA_USER, componentName,broadcastIntent);
            }
        }
    }

    /**
     * 转发广播。
     * @param userId 用户id。
     * @param componentName 组件名称。
     * @param targetClientProcess 客户端进程名。
     * @param pendingResultInfo 异步结果数据。
     * @param broadcastIntent 广播的intent。
     * @return
     */
    public boolean forwardBroadcastAsUser(int userId, ComponentName componentName,
                                          String targetClientProcess, PendingResultInfo pendingResultInfo,
                                          Intent broadcastIntent) {
        // Only guest packages are delivered to, after filterBroadcast.
        if (!mDAPackageManager.isPluginPackage(userId, componentName.getPackageName())) {
            return false;
        }
        if(filterBroadcast(userId, broadcastIntent, componentName.getPackageName())) {
            return false;
        }
         if (TextUtils.equals(broadcastIntent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
             // The download manager may rewrite the completion intent for this component; null
             // drops it.
             broadcastIntent = mDADownloadManager.interceptDownloadComplete(userId, broadcastIntent, componentName);
               if (broadcastIntent == null){
                   return false;
               }
         }
        interceptInstallReferrerBroadcast(userId,componentName,broadcastIntent);
        // Starts the receiver's process if needed; a negative status finds no record below, and
        // false is returned.
        int vpid = getProcessVPid(userId, componentName.getPackageName(), targetClientProcess, true, IntentMaker.receiverReason(componentName, broadcastIntent));

        DAProcessRecord targetClientRecord;
        synchronized (mProcesses) {
            targetClientRecord = getProcessFromVPidLocked(vpid);
        }

        if (targetClientRecord != null) {
            try {

                synchronized (mOngoingBroadcasts) {
                    // Recorded with a 9 s timeout before sending, so a quick finishBroadcast from
                    // the client finds the entry.
                    OngoingBroadcast ob = new OngoingBroadcast(userId, targetClientProcess, broadcastIntent, pendingResultInfo);
                    mOngoingBroadcasts.put(pendingResultInfo.mToken, ob);
                    mBroadcastHandler.sendMessageDelayed(mBroadcastHandler.obtainMessage(MSG_BROADCAST_TIMEOUT, pendingResultInfo.mToken), 9000);
                }

                targetClientRecord.client.sendBroadcast(componentName, pendingResultInfo, broadcastIntent);
            } catch (Exception e) {
                // On failure the entry and its timeout are removed and false is returned, so the
                // StaticReceiver finishes the broadcast itself.
                synchronized (mOngoingBroadcasts) {
                    mOngoingBroadcasts.remove(pendingResultInfo.mToken);
                    mBroadcastHandler.removeMessages(MSG_BROADCAST_TIMEOUT, pendingResultInfo.mToken);
                }
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    public void onNewAccountAdded(String account) {
        if(!TextUtils.isEmpty(account) && mIUICallBack != null) {
            mIUICallBack.reportNewAccountAdded(account);
        }
    }

    public String getDeviceId() {
        if(mIUICallBack != null){
            return mIUICallBack.getDeviceId();
        }
        return "";
    }

    public void onMobileAppDownloadAutoCancel(String pkg) {
        if(mIUICallBack != null) {
            mIUICallBack.onMobileAppDownloadAutoCancel(pkg);
        }
    }

    public void handlePackageUpdate(int vuid, String packageName) {
        // A vuid of -1 means every user that has the package installed.
        if (vuid == -1) {
            List<Integer> uids = mDAPackageManager.getPackageUids(packageName);
            synchronized (mStaticReceivers) {
                for (int uid : uids) {
                    unregisterStaticReceiversLocked(uid, packageName, true);
                    // Receivers are registered again; only always-on ones come back unless the
                    // package's receivers are persistent.
                    registerStaticReceiversLocked(uid, packageName, !WhiteLists.isStaticReceiverPersistent(packageName));
                }
            }
        } else {
            synchronized (mStaticReceivers) {
                unregisterStaticReceiversLocked(vuid, packageName, true);
                registerStaticReceiversLocked(vuid, packageName, !WhiteLists.isStaticReceiverPersistent(packageName));
            }
        }
    }


    public DAProcessRecord findProcessRecordByPid(int pid) {
        synchronized (mProcesses) {
            return findProcessRecordByPidUnsafe(pid);
        }
    }

    /**
     * Callers must hold the mProcesses lock; findProcessRecordByPid takes it for them.
     */
    DAProcessRecord findProcessRecordByPidUnsafe(int pid) {
        for (int i = 0; i < mPidProcesses.size(); i++) {
            DAProcessRecord daProcess = mPidProcesses.valueAt(i);
            if (daProcess != null && daProcess.pid == pid) {
                return daProcess;
            }
        }
        return null;
    }

    public boolean isLowMemoryMode() {
        return Configuration.LOW_MEMORY_MODE;
    }

    public void setLowMemoryMode(boolean low) {
        // Only the preference changes; Configuration.LOW_MEMORY_MODE is read from it at the next
        // construction.
        DAApplication.getEnginePreference().edit().putBoolean("low_memory_mode", low).commit();
    }

    protected String dumpActivityStack() {
        StringBuffer sb = new StringBuffer();
        mTaskStack.dumpTaskStackLocked(sb);
        return sb.toString();
    }

    /**
     * 根据vpid获取process数据。
     *
     * @param vpid 虚拟pid。
     * @return DAProcessRecord。
     */
    private DAProcessRecord getProcessFromVPidLocked(int vpid) {
        // Negative status codes give null rather than indexing the array.
        return vpid < 0 ? null : mPidProcesses.get(vpid);
    }

    /**
     * 获取指定包名和进程名对应的进程记录。
     *
     * @param vuid        用户id。
     * @param packageName 包名。
     * @param processName 进程名。
     * @return daProcessRecord。
     */
    private DAProcessRecord getRunningProcessLocked(int vuid, String packageName, String processName) {
        Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
        // Callers hold the mProcesses lock; null when the user has no processes.
        return processRecordMap == null ? null : processRecordMap.get(getProcessName(vuid, packageName, processName));
    }

    /**
     * 根据IDAClient获取指定用户对应的进程数据。
     *
     * @param vuid   用户id。
     * @param client 客户端。
     * @return DAProcessRecord。
     */
    private DAProcessRecord getRunningProcessLocked(int vuid, IDAClient client) {
        if (null == client) {
            return null;
        }
        Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
        if (null == processRecordMap) {
            return null;
        }
        for (DAProcessRecord record : processRecordMap.values()) {
            // Compared by binder identity, since the same remote object may come through different
            // proxy wrappers.
            if (record.client.asBinder() == client.asBinder()) {
                return record;
            }
        }
        return null;
    }

    /**
     * 判断包名对应的应用是否有进程在运行。
     *
     * @param vuid        用户id。
     * @param packageName 包名。
     * @return true:当前应用有进程在运行。
     */
    private boolean packageHasProcessRunningLocked(int vuid, String packageName) {
        // Linear scan over the user's processes; callers hold the mProcesses lock.
        Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
        if (processRecordMap != null) {
            for (DAProcessRecord record : processRecordMap.values()) {
                if (record.packages.contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 创建指定包名和进程名的进程数据。
     *
     * @param vuid        用户id。
     * @param packageName 包名。
     * @param processName 进程名。
     * @param reason      来源。
     * @return DAProcessRecord。
     */
    private DAProcessRecord createProcessLocked(int vuid, String packageName, String processName, String reason) {
        DAProcessRecord record = null;
        // The slot comes from getFreePidSlotLocked; -1 means nothing was free and null is
        // returned.
        int pid = getFreePidSlotLocked(vuid, packageName, processName);

        if (pid >= 0) {
            // Published before the launch so that registerClient can match the vpid and fill in
            // client and pid.
            mPendingProcess = new DAProcessRecord(0, vuid, pid);
            mPendingProcess.processName = processName;
            mPendingProcess.initPackage = packageName;
            mPendingProcess.packages.add(packageName);
            boolean success = false;
            final int maxRetries = 2;
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < maxRetries; ++i) {
                // Success needs both a launch that reports success and a registerClient callback
                // that set the client. The elapsed milliseconds go to the UI callback.
                if (IntentMaker.createProcess(mContext, pid) && mPendingProcess.client != null) {
                    if (mIUICallBack != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("pkg", packageName);
                        map.put("time", "" + (System.currentTimeMillis() - startTime));
                        mIUICallBack.reportUserData(1, map);
                    }
                    success = true;
                    break;
                }
                // Before the second try, leftover stubs and whatever process holds this slot's
                // name are killed.
                IOUtils.killOrphans(false);
                if (Configuration.NATIVE_64BIT_SUPPORT) {
                    DAARM64Helper.killOrphans(mContext, false);
                }
                killProcess(pid);
            }
            if (success) {
                record = mPendingProcess;
                mPendingProcess = null;
                // Only now is the record indexed and watched; mRunningPackages is updated by
                // getProcessVPid.
                Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
                if (processRecordMap == null) {
                    processRecordMap = new HashMap<>();
                    mProcesses.put(vuid, processRecordMap);
                }
                processRecordMap.put(getProcessName(vuid, packageName, record.processName), record);
                mClients.register(record.client, record);
                mPidProcesses.put(record.vpid, record);
                updateProcessCreateTime(record);
            } else {
                // Cleared on failure too, so a late registerClient cannot match a dead launch.
                mPendingProcess = null;
            }
        }
        return record;
    }

    /**
     * 获取空闲的pid slot。
     * 返回-1：失败
     * @param vuid        用户id
     * @param packageName 包名
     * @param processName 进程名
     * @return vpid 虚拟pid
     */
    private int getFreePidSlotLocked(int vuid, String packageName, String processName) {
        BitSet previousBits = new BitSet(Configuration.MAX_PROCESS_COUNT);
        previousBits.clear();
        // Every locked vpid is marked taken. A lock for the same vuid and process name is reused,
        // except when the package is now 64-bit and the slot is below 50; that lock and its record
        // are dropped and the slot freed.
        DAPackage dap = mDAPackageManager.getPackage(vuid, packageName);
        for (int i = 0; i < mLockedProcesses.size(); ++i) {
            DALockedProcess lockedProcess = mLockedProcesses.valueAt(i);
            previousBits.set(lockedProcess.vpid);
            if (lockedProcess.vuid == vuid && TextUtils.equals(lockedProcess.processName, processName)) {
                if (Configuration.NATIVE_64BIT_SUPPORT && dap != null && dap.native64Bit &&
                        lockedProcess.vpid < 50) {
                    mLockedProcesses.remove(lockedProcess.vpid);
                    mPidProcesses.remove(lockedProcess.vpid);
                    Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(lockedProcess.vuid);
                    if (processRecordMap != null) {
                        processRecordMap.remove(getProcessName(lockedProcess.vuid, packageName, lockedProcess.processName));
                        if (processRecordMap.size() == 0) {
                            mProcesses.remove(lockedProcess.vuid);
                        }
                    }
                    previousBits.clear(lockedProcess.vpid);
                } else {
                    return lockedProcess.vpid;
                }
            }
        }
        int vpid = -1;
        int processCount = 50;
        int slot = 0;
        // 32-bit packages scan [0, 50); 64-bit packages with the helper scan [50, 100).
        if (Configuration.NATIVE_64BIT_SUPPORT && dap != null && dap.native64Bit) {
            processCount = 100;
            slot = 50;
        }
        for (int i = slot; i < processCount; ++i) {
            // Example: a 32-bit app with vpids 0 and 1 registered and 2 locked by another process
            // gets 3. With no free slot the result is -1.
            if (mPidProcesses.indexOfKey(i) < 0 && !previousBits.get(i)) {
                vpid = i;
                break;
            }
        }
        return vpid;
    }

    public void setExcludeFromRecents(boolean exclude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Applies to the host's own tasks, since recent tasks show the guests through the
            // host.
            List<ActivityManager.AppTask> appTasks = mAM.getAppTasks();
            for (ActivityManager.AppTask appTask : appTasks) {
                appTask.setExcludeFromRecents(exclude);
            }
        }
    }

    /**
     * 进程发生死亡时操作
     *
     * @param deadProcess 进程数据记录
     */
    private void handleProcessDied(DAProcessRecord deadProcess) {
        if (null != deadProcess) {
            // Marked before the lock so that the sweep and notification cleanup treat it as dead
            // at once.
            deadProcess.marked = true;
            mTaskStack.scheduleSweepTaskRecord();
            if (deadProcess.client != null) {
                mNotifManager.onProcessDead(deadProcess.client.asBinder());
            }
            Set<String> deadPackages = new HashSet<>();
            synchronized (mProcesses) {
                mClients.unregister(deadProcess.client);
                mPidProcesses.remove(deadProcess.vpid);
                Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(deadProcess.vuid);
                if (processRecordMap != null) {
                    processRecordMap.remove(getProcessName(deadProcess.vuid, deadProcess.initPackage, deadProcess.processName));
                    if (processRecordMap.size() == 0) {
                        mProcesses.remove(deadProcess.vuid);
                    }
                }
                Set<String> runningPackages = mRunningPackages.get(deadProcess.vuid);
                for (String pkg : deadProcess.packages) {
                    // A package counts as stopped only if no other process of this user still
                    // hosts it.
                    if (!packageHasProcessRunningLocked(deadProcess.vuid, pkg)) {//有App下的所有进程都销毁了才会调用销毁
                        if (runningPackages != null) {
                            runningPackages.remove(pkg);
                        }
                        deadPackages.add(pkg);
                    }
                }
                if (deadProcess.serviceConnections.size() > 0) {
                    // Connections this process held are dropped, unlocking target slots left
                    // without connections.
                    removeProcessDependencyLocked(deadProcess.serviceConnections);
                }
            }

            //清空应用内静态广播。
            for (String pkg : deadPackages) {
                synchronized (mStaticReceivers) {
                    if (isUserStaticBroadcastRegisterLocked(deadProcess.vuid, pkg) &&
                            !WhiteLists.isStaticReceiverPersistent(pkg)) {
                        // Only non-always-on receivers are removed, so always-on ones keep
                        // listening after the process dies.
                        unregisterStaticReceiversLocked(deadProcess.vuid, pkg, false);
                    }
                }
                mDAPackageManager.setPackageStopState(deadProcess.vuid, pkg, true);
                broadcastPackageStats(deadProcess.vuid, pkg, false);
            }

            synchronized (mOngoingBroadcasts) {
                //结束死亡进程中未完成的广播
                Iterator<Map.Entry<IBinder, OngoingBroadcast>> obIter = mOngoingBroadcasts.entrySet().iterator();
                while (obIter.hasNext()) {
                    Map.Entry<IBinder, OngoingBroadcast> entry = obIter.next();
                    OngoingBroadcast broadcast = entry.getValue();
                    //判断进程，两个条件，需要注意可能出现进程名相同但属于不同用户的情况。
                    if (deadProcess.processName.equals(broadcast.processName) && deadProcess.vuid == broadcast.vuid) {
                        obIter.remove();
                        mBroadcastHandler.removeMessages(MSG_BROADCAST_TIMEOUT, entry.getKey());
                        broadcast.info.getPendingResult().finish();
                    }
                }
            }
        }
    }

    /**
     * 判断指定包名和应用对特殊静态广播的注册情况。
     *
     * @param vuid        用户id。
     * @param packageName 包名。
     * @return true：已注册。
     */
    private boolean isUserStaticBroadcastRegisterLocked(int vuid, String packageName) {
        // True only after a full registration for this user and package.
        Set<String> registerPackages = mRegisterStaticBroadcastPackages.get(vuid);
        if (registerPackages != null) {
            return registerPackages.contains(packageName);
        }
        return false;
    }

    /**
     * 注册指定应用的静态广播。
     *
     * @param vuid             用户id。
     * @param packageName      应用包名。
     * @param onlyRegisterWhen 是否只注册WhiteLists.ALWAYS_ON_BROADCASTS中的广播接收者。
     */
    private void registerStaticReceiversLocked(int vuid, String packageName, boolean onlyRegisterWhen) {
        if(mDAPackageManager.isPhantomPackage(packageName)){
            //DA Phantom 不会注册静态广播。
            return;
        }

        // A full registration also records the package, so registerClient does not register it
        // again.
        if (!onlyRegisterWhen) {
            Set<String> registerPackages = mRegisterStaticBroadcastPackages.get(vuid);
            if (registerPackages == null) {
                registerPackages = new HashSet<>();
                mRegisterStaticBroadcastPackages.put(vuid, registerPackages);
            }
            registerPackages.add(packageName);
        }

        Map<String, Map<String, List<StaticReceiver>>> componentMap = mStaticReceivers.get(vuid);

        if (componentMap == null) {
            componentMap = new HashMap<>();
            mStaticReceivers.put(vuid, componentMap);
        }

        Map<String, List<StaticReceiver>> receiverMap = componentMap.get(packageName);
        if (receiverMap == null) {
            receiverMap = new HashMap<>();
            componentMap.put(packageName, receiverMap);
        }

        List<DAReceiverInfoCache> receiverInfoList =
                mDAPackageManager.queryStaticReceivers(vuid, packageName);

        if (receiverInfoList != null) {
            for (DAReceiverInfoCache receiverInfo : receiverInfoList) {
                // A receiver already registered under either key is skipped, so calling again only
                // adds what is missing.
                if (receiverMap.containsKey(receiverInfo.componentName.getClassName())) {
                    continue;
                }

                if (receiverMap.containsKey("!" + receiverInfo.componentName.getClassName())) {
                    continue;
                }

                boolean alwaysOn = isAlwaysOnReceiver(receiverInfo);
                // With onlyRegisterWhen true, only receivers with an always-on action are
                // registered.
                if (!alwaysOn && onlyRegisterWhen) {
                    continue;
                }
                // A receiver with a filter matching an action in WhiteLists.ALWAYS_ON_BROADCASTS
                // is stored under "!" plus its class name; others under the plain class name.
                String key = alwaysOn ? "!" + receiverInfo.componentName.getClassName() : receiverInfo.componentName.getClassName();
                List<StaticReceiver> receivers = new ArrayList<>();
                StaticReceiver receiver = new StaticReceiver(vuid, receiverInfo);
                try {
                    // The synthetic action built from package and class lets an explicit proxy
                    // broadcast reach exactly this receiver. On failure it waits 1 ms and tries
                    // once more, and a second failure propagates.
                    mContext.registerReceiver(receiver, new IntentFilter(String.format("_doubleagent_%s_%s_", receiverInfo.componentName.getPackageName(), receiverInfo.componentName.getClassName())), null, mBroadcastHandler);
                } catch (Exception e) {
                    try {
                        Thread.sleep(1); //may registered
                    } catch (InterruptedException igore) {

                    }
                    mContext.registerReceiver(receiver, new IntentFilter(String.format("_doubleagent_%s_%s_", receiverInfo.componentName.getPackageName(), receiverInfo.componentName.getClassName())), null, mBroadcastHandler);
                }
                receivers.add(receiver);
                if (receiverInfo.intentFilters != null && receiverInfo.intentFilters.length > 0) {
                    for (int i = 0; i < receiverInfo.intentFilters.length; ++i) {
                        if (receiverInfo.intentFilters[i] == null) {
                            continue;
                        }
                        receiver = new StaticReceiver(vuid, receiverInfo);
                        receivers.add(receiver);
                        // The package manager may return a copy with protected actions renamed;
                        // null means the manifest filter is used as it is.
                        IntentFilter modifiedFilter = mDAPackageManager.checkForProtectedActions(vuid, receiverInfo.intentFilters[i]);

                        mContext.registerReceiver(receiver, modifiedFilter != null ? modifiedFilter : receiverInfo.intentFilters[i], null, mBroadcastHandler);
                    }
                }
                receiverMap.put(key, receivers);
            }
        }
    }

    private void unregisterStaticReceiversLocked(int vuid, String packageName, boolean includeAlwaysOn) {
        // The full-registration mark goes away even when always-on receivers are kept, so the next
        // process start registers the rest.
        Set<String> registerPackages = mRegisterStaticBroadcastPackages.get(vuid);
        if (registerPackages != null) {
            registerPackages.remove(packageName);
            if (registerPackages.size() == 0) {
                mRegisterStaticBroadcastPackages.remove(vuid);
            }
        }
        Map<String, Map<String, List<StaticReceiver>>> componentMap = mStaticReceivers.get(vuid);

        if (componentMap != null) {
            Map<String, List<StaticReceiver>> receiverMap = componentMap.get(packageName);
            if (receiverMap != null) {
                Iterator<Map.Entry<String, List<StaticReceiver>>> iter = receiverMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, List<StaticReceiver>> entry = iter.next();
                    // With includeAlwaysOn false, "!" entries stay registered; other entries are
                    // unregistered and removed, with errors ignored.
                    if (!includeAlwaysOn && entry.getKey().startsWith("!")) {
                        continue;
                    }

                    for (StaticReceiver receiver : entry.getValue()) {
                        try {
                            mContext.unregisterReceiver(receiver);
                        } catch (Exception ignore) {
                        }
                    }
                    iter.remove();
                }

                // Empty maps are removed upward, so a user with no receivers drops out of
                // mStaticReceivers.
                if (receiverMap.size() == 0) {
                    componentMap.remove(packageName);
                    if (componentMap.size() == 0) {
                        mStaticReceivers.remove(vuid);
                    }
                }
            }
        }
    }

    private void unregisterStaticReceivers() {
        synchronized (mStaticReceivers) {
            for (int i = 0; i < mStaticReceivers.size(); ++i) {
                Map<String, Map<String, List<StaticReceiver>>> componentMap = mStaticReceivers.valueAt(i);

                for (Map<String, List<StaticReceiver>> receiverMap : componentMap.values()) {
                    Iterator<List<StaticReceiver>> iter = receiverMap.values().iterator();
                    while (iter.hasNext()) {
                        List<StaticReceiver> receivers = iter.next();
                        for (StaticReceiver receiver : receivers) {
                            try {
                                mContext.unregisterReceiver(receiver);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }

            // After unregistering every receiver, both registries are emptied together.
            mStaticReceivers.clear();
            mRegisterStaticBroadcastPackages.clear();
        }
    }

    private boolean isAlwaysOnReceiver(DAReceiverInfoCache receiverInfo) {
        if (receiverInfo.intentFilters != null && receiverInfo.intentFilters.length > 0) {
            for (int i = 0; i < receiverInfo.intentFilters.length; ++i) {
                // True when any non-null filter matches any action in
                // WhiteLists.ALWAYS_ON_BROADCASTS.
                for (String action : WhiteLists.ALWAYS_ON_BROADCASTS) {
                    if (receiverInfo.intentFilters[i] != null &&
                            receiverInfo.intentFilters[i].matchAction(action)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void broadcastPackageStats(int vuid, String pkg, boolean started) {
        synchronized (mStatsObservers) {
            // Observers are called synchronously while the observer list is locked.
            for (DAPackageStatsObserver observer : mStatsObservers) {
                if (started) {
                    observer.onPackageStarted(vuid, pkg);
                } else {
                    observer.onPackageStopped(vuid, pkg);
                }
            }
        }
    }

    private void addProcessDependencyLocked(IBinder identity, DAProcessRecord target) {
        // A new lock copies the target's identity; each connection identity is added to its set.
        DALockedProcess lockedProcess = mLockedProcesses.get(target.vpid);
        if (lockedProcess == null) {
            lockedProcess = new DALockedProcess(target);
            mLockedProcesses.put(target.vpid, lockedProcess);
        }
        lockedProcess.connections.add(identity);
    }

    private void removeProcessDependencyLocked(IBinder identity) {
        for (int i = 0; i < mLockedProcesses.size(); ++i) {
            DALockedProcess lockedProcess = mLockedProcesses.valueAt(i);
            lockedProcess.connections.remove(identity);
            if (lockedProcess.connections.size() == 0) {
                // removeAt shifts later entries down, so i is decremented to avoid skipping one.
                mLockedProcesses.removeAt(i);
                --i;
            }
        }
    }

    private void removeProcessDependencyLocked(Collection<IBinder> connJar) {
        for (int i = 0; i < mLockedProcesses.size(); ++i) {
            DALockedProcess lockedProcess = mLockedProcesses.valueAt(i);
            lockedProcess.connections.removeAll(connJar);
            if (lockedProcess.connections.size() == 0) {
                mLockedProcesses.removeAt(i);
                --i;
            }
        }
    }

    private ProcessNameKey getProcessName(int userId, String initPackage, String processName) {
        // Packages sharing a uid use that uid in the key, so their processes of the same name
        // collide on purpose; other packages use their own name.
        String sharedUid = mDAPackageManager.getShareUserId(initPackage);
        if (null == sharedUid) {
            sharedUid = initPackage;
        }
        return new ProcessNameKey(processName, sharedUid);
    }

    /**
     * 结束指定pid对应的进程。
     *
     * @param vpid 虚拟pid。
     */
    private void killProcess(int vpid) {
        // Finds real processes by the stub name of the slot. Slots below 50 are killed directly;
        // higher ones are passed to the helper by vpid.
        String processName = IntentMaker.getProcessName(mContext, vpid);
        if (processName != null) {
            List<ActivityManager.RunningAppProcessInfo> rappis = mAM.getRunningAppProcesses();
            if (rappis != null) {
                for (ActivityManager.RunningAppProcessInfo rappi : rappis) {
                    if (TextUtils.equals(processName, rappi.processName)) {
                        if (vpid < 50) {
                            Process.killProcess(rappi.pid);
                        } else {
                            DAARM64Helper.forceStop(mContext, vpid);
                        }
                    }
                }
            }
        }
    }

    private Intent createServiceNotificationRemoverIntent(int vuid) {
        // Helper-hosted ids with 64-bit support start the helper's remover component; all others
        // start the host's.
        return Configuration.NATIVE_64BIT_SUPPORT && vuid >= 50
                ? new Intent().setComponent(new ComponentName(Configuration.NATIVE_64BIT_HELPER,
                ServiceNotificationRemover.class.getName()))
                : new Intent(mContext, ServiceNotificationRemover.class);
    }

    private boolean check64BitHelper(Context context) {
        // The helper counts only when its signature matches the host's. Its uid is recorded for
        // the uid checks elsewhere; a failed lookup leaves the earlier value.
        boolean result = context.getPackageManager().checkSignatures(context.getPackageName(),
                Configuration.NATIVE_64BIT_HELPER) == PackageManager.SIGNATURE_MATCH;
        if (result) {
            try {
                Configuration.NATIVE_64BIT_HELPER_UID =
                        context.getPackageManager().getApplicationInfo(Configuration.NATIVE_64BIT_HELPER, 0).uid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public ResolveInfo getPsBrowserActivityInfo(int userId) {
        // Returns null unless the UI supplies an action; the action is resolved for userId.
        if (mIUICallBack == null) {
            return null;
        }
        String action = mIUICallBack.getPsBrowserAction();
        if (action == null) {
            return null;
        }
        return new PackageManagerEx(mContext).resolveActivity(new Intent(action), userId);
    }

    public ResolveInfo getNotificationGuideActivityInfo(int userId) {
        // Same resolution as above, with the action taken from the engine callback.
        IEngineCallBack engineCallBack = DAApplication.getEngineCallBack();
        if (engineCallBack == null) {
            return null;
        }
        String action = engineCallBack.getNotificationAccessGuideAction();
        if (action == null) {
            return null;
        }
        return new PackageManagerEx(mContext).resolveActivity(new Intent(action), userId);
    }

    @Override
    public boolean getBillingStatus() {
        // False when no engine callback is set.
        boolean isSubscribe = false;
        IEngineCallBack engineCallBack = DAApplication.getEngineCallBack();
        if (engineCallBack != null) {
            isSubscribe = engineCallBack.getBillingStatus();
        }
        return isSubscribe;
    }

    /**
     * 修改指定进程的HTTP代理配置，并在部分系统版本上广播代理变更。
     */
    private void changeAppProxyConfig(int vuid, DAProcessRecord record, String host, String port) {
        try {
            // The client gets the new proxy first; the sticky PROXY_CHANGE broadcast is then sent
            // only on SDK 15 to 24.
            record.client.setHttpProxy(host, port, null, Uri.EMPTY);

            if (Build.VERSION.SDK_INT >= 15 && Build.VERSION.SDK_INT <= 20) {
                // SDK 15 to 20 use ProxyProperties and 21 to 24 use ProxyInfo, each built through
                // reflection from host, numeric port and a null exclusion list. Any failure, a
                // non-numeric port included, is swallowed.
                final Class<?> ProxyProperties = Class.forName("android.net.ProxyProperties");
                Class<?>[] setTypes = new Class[]{String.class, int.class, String.class};
                Constructor<?> constructor = ProxyProperties.getConstructor(setTypes);
                Object[] args = new Object[]{host, Integer.parseInt(port), null};
                Object proxyProperties = constructor.newInstance(args);
                Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                intent.putExtra("android.intent.extra.PROXY_INFO", (android.os.Parcelable) proxyProperties);
                sendStickyBroadcastAsUser(vuid, intent);
            }

            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 24) {

                final Class<?> ProxyInfo = Class.forName("android.net.ProxyInfo");
                Class<?>[] setTypes = new Class[]{String.class, int.class, String.class};
                Constructor<?> constructor = ProxyInfo.getConstructor(setTypes);
                Object[] args = new Object[]{host, Integer.parseInt(port), null};
                Object proxyProperties = constructor.newInstance(args);
                Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                intent.putExtra("android.intent.extra.PROXY_INFO", (android.os.Parcelable) proxyProperties);
                sendStickyBroadcastAsUser(vuid, intent);
            }

        } catch (Exception e) {
        }
    }

    public void enableAppProxy(int vuid) {
        synchronized (mProcesses) {
            try {
                // Set before applying, so reportFirstActivity reapplies it for processes started
                // later. A user with no processes makes the loop throw, which is caught.
                mIsEnableAppProxy = true;
                Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
                for (DAProcessRecord record : processRecordMap.values()) {
                    if (!mDAPackageManager.isPhantomPackage(record.initPackage)) {
                        // Every non-phantom process gets the loopback address and a fixed port.
                        changeAppProxyConfig(vuid, record, "127.0.0.1", "3420");
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    public void disableAppProxy(int vuid) {
        synchronized (mProcesses) {
            try {
                mIsEnableAppProxy = false;
                Map<ProcessNameKey, DAProcessRecord> processRecordMap = mProcesses.get(vuid);
                for (DAProcessRecord record : processRecordMap.values()) {
                    if (!mDAPackageManager.isPhantomPackage(record.initPackage)) {
                        // An empty host and port "0" clear the proxy in the same way.
                        changeAppProxyConfig(vuid, record, "", "0");
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 持有子进程代理provider的连接，使其保持前台优先级。
     */
    public void addHiddenForegroundService(ComponentName componentName, int DA_USER) {
        // May have called some times ago.

        removeHiddenForegroundService(DA_USER);

        // An earlier client for this user was released just above, so a fresh one is always
        // acquired here.
        if (mContext != null && mChildClients.get(DA_USER) == null) {

            Uri uri = Uri.parse("content://" + Configuration.PROVIDER_PROXY_AUTHORITY_PREFIX + DA_USER);
            // Users at 50 or more use the 64-bit provider's authority prefix.
            if (DA_USER >= 50) {
                uri = Uri.parse("content://" + Configuration.PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX + DA_USER);
            }

            // unstable acquire

            ContentProviderClient cpc = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From JELLY_BEAN on an unstable client is taken, so the provider process dying
                // does not bring down the host.
                cpc = mContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            } else {
                cpc = mContext.getContentResolver().acquireContentProviderClient(uri);
            }
            mChildClients.put(DA_USER, cpc);

        }
    }

    public void removeHiddenForegroundService(int DA_USER) {
        ContentProviderClient cpc = mChildClients.get(DA_USER);
        if (cpc != null) {
            cpc.release();
            mChildClients.remove(DA_USER);
        }
    }

    @Override
    public void startHiddenForegroundServiceForNMR1(ComponentName componentName, int DA_USER) {
        addHiddenForegroundService(componentName, DA_USER);
    }

    @Override
    public void stopHiddenForegroundServiceForNMR1(int DA_USER) {
        removeHiddenForegroundService(DA_USER);
    }

    private boolean isForegroundApp(int pid) {
        boolean result = false;
        // oom_score_adj of 0 or less counts as foreground; a failed read or parse gives false.
        String path = "/proc/" + pid + "/oom_score_adj";
        try {
            BufferedReader br = new BufferedReader(new FileReader(path));
            String r = br.readLine();
            br.close();
            result = Integer.parseInt(r) <= 0;
        } catch (Exception ignore) {
        }
        return result;
    }

    @Override
    public ComponentName getForegroundApp(int userId) {
        boolean available = false;
        synchronized (mProcesses) {
            Map<ProcessNameKey, DAProcessRecord> pidMap = mProcesses.get(userId);
            // Must contains at least one available process.
            if (pidMap != null && pidMap.values() != null) {
                for (DAProcessRecord record : pidMap.values()) {
                    if (isForegroundApp(record.pid)) {
                        available = true;
                        break;
                    }
                }
            }
        }

        return available ? mTaskStack.getForegroundApp(userId) : null;
    }

    @Override
    public DAParceledListSlice getRunningTaskForActivity(int userId, IBinder token) {
        List<ActivityManager.RunningTaskInfo> runningTasks = new ArrayList<>();
        // Empty list when the token has no task.
        ActivityManager.RunningTaskInfo taskInfo = mTaskStack.getRunningTask(userId, token);
        if (taskInfo != null) {
            runningTasks.add(taskInfo);
        }
        return new DAParceledListSlice<>(runningTasks);
    }

    @Override
    public boolean isActivityInTaskExit(int vuid, IBinder token, int taskId, boolean onlyRoot) {
        return mTaskStack.isActivityInTaskExit(vuid, token, taskId, onlyRoot);
    }

    @Override
    public void onLastActivityFinish(final IBinder token, final String packageName) {
        if(getUICallBack() != null) {
            getUICallBack().reportAppExit(packageName);
        }
    }

    public boolean onLaunchActivityFromHistory(int uid, String tag, ResultReceiver resultReceiver) {
        return mIUICallBack.reportLaunchActivityFromHistory(uid, tag, resultReceiver);
    }


    /**
     * Default callback: every report does nothing and every query returns false, 0 or null.
     */
    public static class UICallBackImpl implements IUICallBack {

        @Override
        public boolean reportAppFirstLaunch(int appId, String ownPkg, String pkg) {
            return false;
        }

        @Override
        public void reportAppProcessStart(int pid, String processName, String packageName) {
        }

        @Override
        public void reportPackageStart(String packageName) {
        }

        @Override
        public void reportThirdAppLauncherActivityStart(int pid, int taskId, String packageName, String className) {
        }

        @Override
        public void reportThirdAppCrash(String packageName, boolean currentOnTop) {
        }

        @Override
        public void reportActivityCreate(ComponentName name) {
        }

        @Override
        public void reportActivityResume(ComponentName packageName) {
        }

        @Override
        public void reportActivityAfterResume(ComponentName componentName, int taskId, int orientation) {
        }

        @Override
        public void reportActivityPause(ComponentName packageName) {
        }

        @Override
        public void reportTaskFinished(ComponentName packageName) {
        }

        @Override
        public void reportActivityWindowBounds(ComponentName componentName, Rect bounds) {
        }

        @Override
        public void reportUserData(int kind, Map map) {
        }

        @Override
        public void reportGMSInitialize() {
        }

        @Override
        public void reportNativeHelperInstalled() {
        }

        @Override
        public int getNotificationIconOverride(String pkg) {
            return 0;
        }

        @Override
        public int getShortCutBorderId() {
            return 0;
        }

        @Override
        public String getPsBrowserAction() {
            return null;
        }

        @Override
        public void reportInstallReferrer(int vuid, ComponentName component, Intent referrerIntent) {
        }

        @Override
        public void reportNewAccountAdded(String account) {
        }

        @Override
        public String getDeviceId() {
            return null;
        }

        @Override
        public void onMobileAppDownloadAutoCancel(String pkg) {
        }

        @Override
        public boolean reportLaunchActivityFromHistory(int uid, String tag, ResultReceiver resultReceiver) {
            return false;
        }

        @Override
        public void reportFirstActivityCreate(int vuid) {

        }

        @Override
        public void reportAppExit(String packageName) {
        }
    }

    private void registerAllStaticReceivers(boolean lowMemoryMode) {
        // Per vuid, the package lists; GMS packages are removed when GMS is disabled.
        SparseArray<List<String>> packages = mDAPackageManager.getAllPackages();
        DAAppLaunchInfo dainfo = DAAppLaunchInfo.getInstance(mContext);
        synchronized (mStaticReceivers) {
            for (int i = 0; i < packages.size(); ++i) {
                int vuid = packages.keyAt(i);
                if (!gmsEnabled) {
                    packages.valueAt(i).removeAll(WhiteLists.GMS_PKG_LIST);
                }
                for (String pkg : packages.valueAt(i)) {
                    // Only apps launched before get receivers. In low memory mode only persistent
                    // packages register, and only their always-on receivers; otherwise persistent
                    // packages register fully and the rest get always-on receivers only.
                    if (dainfo.isAppLaunched(vuid, pkg)) {
                        if (lowMemoryMode) {
                            if (!WhiteLists.isStaticReceiverPersistent(pkg)) {
                                continue;
                            }
                        } else if (WhiteLists.isStaticReceiverPersistent(pkg)) {
                            registerStaticReceiversLocked(vuid, pkg, false);
                            continue;
                        }
                        registerStaticReceiversLocked(vuid, pkg, true);
                    }
                }
            }
        }
    }

    public boolean current64OnTop(int pid, String packageName) {
        // Reads the helper's top task; its proxy activity class carries the vpid. Slot 100 is
        // excluded, and the record's real pid must match.
        List<ActivityManager.RunningTaskInfo> tasks = DAARM64Helper.getRunningTasks(mContext, 1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
            if (taskInfo != null && taskInfo.topActivity != null) {
                int vpid = IntentMaker.getPidFromProxyActivity(taskInfo.topActivity.getClassName());
                if (vpid >= 0 && vpid != 100) {
                    synchronized (mProcesses) {
                        DAProcessRecord record = mPidProcesses.get(vpid);
                        if (record != null && record.pid == pid) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean currentOnTop(int pid) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The top task's proxy activity name gives a vpid, which must map to a record whose real
        // pid matches the caller.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
            if (taskInfo != null && taskInfo.topActivity != null) {
                int vpid = IntentMaker.getPidFromProxyActivity(taskInfo.topActivity.getClassName());
                if (vpid >= 0) {
                    synchronized (mProcesses) {
                        DAProcessRecord record = mPidProcesses.get(vpid);
                        if (record != null && record.pid == pid) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 用于系统复位操作：将所有的进程和应用杀死。
     */
    public void reset() {
        ArrayList<Integer> users = new ArrayList<>();
        synchronized (mProcesses) {
            for (int i = 0; i < mProcesses.size(); ++i) {
                users.add(mProcesses.keyAt(i));
            }
        }
        // Every user with processes is stopped by force first.
        for (int vuid : users) {
            stopUser(vuid);
        }

        Set<String> dap_processes = new HashSet<>();
        Set<String> arm64_processes = new HashSet<>();
        Set<Integer> arm64_orphan_pids = new HashSet<>();

        // Then every running process named like a stub slot is killed, tracked or not;
        // helper-range names are batched into one helper call.
        for (int i = 0; i < 50; ++i) {
            String procName = IntentMaker.getProcessName(mContext, i);
            if (procName != null) {
                dap_processes.add(procName);
            }
        }

        if (Configuration.NATIVE_64BIT_SUPPORT) {
            for (int i = 50; i < 100; ++i) {
                String procName = IntentMaker.getProcessName(mContext, i);
                if (procName != null) {
                    arm64_processes.add(procName);
                }
            }
        }
        List<ActivityManager.RunningAppProcessInfo> procs = mAM.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (dap_processes.remove(proc.processName)) {
                    Process.killProcess(proc.pid);
                } else if (arm64_processes.remove(proc.processName)) {
                    arm64_orphan_pids.add(proc.pid);
                }
            }

        }
        if (arm64_orphan_pids.size() > 0) {
            DAARM64Helper.forceStop(mContext, arm64_orphan_pids);
        }

        // Finally leftover stub processes of both kinds are killed.
        IOUtils.killOrphans(true);
        if (Configuration.NATIVE_64BIT_SUPPORT) {
            DAARM64Helper.killOrphans(mContext, true);
        }
    }

    public boolean isGMSStarted(int uid) {
        // Delegates to the GMS optimizer, which tracks GMS starts per user.
        return mGMSOptimizer.isGMSStarted(uid);
    }
}
