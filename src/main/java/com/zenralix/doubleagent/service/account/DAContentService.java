/*
 * Emulates Android's sync manager and content-observer registry for virtual users, each identified
 * by a vuid. Sync adapter services are found in system and plugin packages by parsing their
 * sync-adapter XML metadata into mSyncAdapters, keyed "accountType/authority". Per-user
 * DASyncRecords hold pending manual syncs, periodic configs, and syncable and auto-sync flags;
 * each change is written to a Parcel file and usually followed by scheduleSync. scheduleSync is
 * driven by network changes, package events, API calls and a self-posted MSG_NEXT_TICKLE on a
 * dedicated HandlerThread; it starts one ActiveSyncContext only when none exists, binds the
 * adapter and runs it until it finishes, dies, disconnects, is canceled or expires. A separate
 * tree of ObserverNodes keyed by URI segments delivers notifyChange calls to registered
 * IContentObservers; systemReady must run after construction to load state and register for
 * package and user events.
 */
package com.zenralix.doubleagent.service.account;

import Reflection.android.content.SyncAdapterTypeN;
import Reflection.android.os.UserHandle;
import Reflection.com.android.internal.R_DA;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.ISyncStatusObserver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.PeriodicSync;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.IContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import com.zenralix.doubleagent.client.IBindServiceProxy;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAPackageObserver;
import com.zenralix.doubleagent.service.DAPackageStatsObserver;
import com.zenralix.doubleagent.service.DAUserObserver;
import com.zenralix.doubleagent.service.IDAContentService;
import com.zenralix.doubleagent.service.account.DASyncRecord.PeriodicSyncConfig;
import com.zenralix.doubleagent.service.account.DASyncRecord.SyncExtras;
import com.zenralix.doubleagent.service.account.DASyncRecord.SyncRecordKey;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DAContentService extends IDAContentService.Stub implements DAPackageObserver, DAPackageStatsObserver, DAUserObserver {
    private static final String TAG = "LBE-Sec";

    /**
     * ATTRIBUTES_NAME is the root tag the adapter metadata must open with. SERVICE_INTERFACE is
     * the action used both to query adapter services and to build the bind intent.
     * SERVICE_META_DATA is the meta-data name passed to loadXmlMetaData.
     */
    private static final String ATTRIBUTES_NAME = "sync-adapter";
    private static final String SERVICE_INTERFACE = "android.content.SyncAdapter";
    private static final String SERVICE_META_DATA = "android.content.SyncAdapter";

    /**
     * Name resolved through LocalPackageService.getConfigPath; the version constant is written as
     * the first int of that file.
     */
    private static final String SYNC_CONFIG = "syncmanager.ini";
    private static final int SYNCMANAGER_CONFIG_VERSION = 1;

    /**
     * What SyncHandler handles; only MSG_NEXT_TICKLE is sent without an ActiveSyncContext in
     * msg.obj.
     */
    private static final int MSG_NEXT_TICKLE = 1;
    private static final int MSG_CONNECTED = 2;
    private static final int MSG_DISCONNECTED = 3;
    private static final int MSG_EXPIRY = 4;
    private static final int MSG_SYNC_FINISHED = 5;

    /**
     * These three durations are in seconds and are multiplied by 1000 where they meet millisecond
     * clocks, for example 300 * 1000 = 300000 ms between tickles.
     */
    private static final long NETWORK_TICKLE_INTERVAL  = 300;  // 5min, 300s
    /**
     * Delay before MSG_EXPIRY is delivered to a running sync: 1800 * 1000 = 1800000 ms after
     * sync() starts.
     */
    private static final long ACTIVE_SYNC_TIMEOUT = 1800;   // 30min, 1800s
    /**
     * Lower bound applied by addPeriodicSync, so a requested frequency of 30 becomes 60.
     */
    private static final long PERIODIC_TICKLE_LIMITED = 60; // 1min, 60s

    /**
     * Runs a forced scheduleSync whenever connectivity changes and an active network reports
     * connected. Exceptions are printed so they do not escape onReceive.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NetworkInfo status = mConnectivityManager.getActiveNetworkInfo();
                if(status != null && status.isConnected()) {
                    scheduleSync(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Pairs a parsed SyncAdapterType with the ServiceInfo that declared it.
     * serviceInfo.packageName is used to match records to running packages, to prune records when
     * packages go away, and to build the bind component.
     */
    static class SyncAdapterConfiguration {
        public SyncAdapterType type;
        public ServiceInfo serviceInfo;

        public SyncAdapterConfiguration(SyncAdapterType type, ServiceInfo serviceInfo) {
            super();
            this.type = type;
            this.serviceInfo = serviceInfo;
        }
    }

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private DAActivityManager mDAActivityManager;
    private DAPackageManager mDAPackageManager;
    private DAAccountManager mDAAccountManager;

    // vuid -> sync records of that user
    private SparseArray<Map<SyncRecordKey, DASyncRecord>> mSyncRecords;
    /**
     * Master auto-sync flag per vuid. A vuid with no entry reads as true in
     * getMasterSyncAutomatically. The constructor assigns this field again.
     */
    private SparseArray<Boolean> mMasterSyncAutomatically = new SparseArray<Boolean>();

    /**
     * Merged view of every known adapter keyed "accountType/authority", and the lock that guards
     * all three adapter maps during loading. When a system adapter and a plugin adapter share a
     * key, the one loaded last wins here.
     */
    private Map<String, SyncAdapterConfiguration> mSyncAdapters;
    /**
     * Adapters grouped by origin; each load clears its own map first, while entries stay in
     * mSyncAdapters until the remove helpers drop them by package.
     */
    private Map<String, SyncAdapterConfiguration> mSystemSyncAdapters;
    private Map<String, SyncAdapterConfiguration> mPluginSyncAdapters;

    /**
     * Contexts that are bound or being bound. scheduleSync adds to this list only while holding
     * mSyncRecords and only when the list is empty, so it holds at most one context.
     * closeActiveSyncContext is the only path that removes an entry.
     */
    private List<ActiveSyncContext> mActiveSyncContexts;

    /**
     * Per-vuid map from observer to the mask it registered with; broadcastSyncObserver tests each
     * mask against the event type.
     */
    private SparseArray<Map<ISyncStatusObserver, Integer>> mStatusObservers;

    /**
     * Every SyncHandler message, and so every connect, start and teardown of a sync, runs on this
     * thread.
     */
    private HandlerThread mSyncThread;
    private SyncHandler mSyncHandler;

    /**
     * Starts the sync thread and registers the network receiver immediately. A broadcast that
     * arrives before systemReady finds no adapters and no records and so starts nothing.
     */
    public DAContentService(Context context, DAActivityManager daActivityManager, DAPackageManager daPackageManager, DAAccountManager daAccountManager) {
        mContext = context;
        mDAActivityManager = daActivityManager;
        mDAPackageManager = daPackageManager;
        mDAAccountManager = daAccountManager;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        mSyncRecords = new SparseArray<Map<SyncRecordKey, DASyncRecord>>();
        mMasterSyncAutomatically = new SparseArray<Boolean>();

        mSyncAdapters = new HashMap<String, SyncAdapterConfiguration>();
        mSystemSyncAdapters = new HashMap<String, SyncAdapterConfiguration>();
        mPluginSyncAdapters = new HashMap<String, SyncAdapterConfiguration>();
        mActiveSyncContexts = new ArrayList<ActiveSyncContext>();

        mStatusObservers = new SparseArray<Map<ISyncStatusObserver, Integer>>();

        mSyncThread = new HandlerThread("SyncManager");
        mSyncThread.start();
        // getLooper is called after start so the handler is attached to the running thread.
        mSyncHandler = new SyncHandler(mSyncThread.getLooper());

        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Adapters are loaded before records, and both are loaded before the observers are registered,
     * so package and stats callbacks always work against populated maps.
     */
    public void systemReady() {
        loadSyncAdapters();
        loadSyncRecords();
        mDAPackageManager.registerPackageObserver(this);
        mDAPackageManager.registerUserObserver(this);
        mDAActivityManager.registerStatsObserver(this);
    }

    @Override
    public void onPackageStarted(int vuid, String packageName) {

    }

    @Override
    public void onPackageStopped(int vuid, String packageName) {
        // A non-forced scheduleSync, which returns at once if a tickle is already queued.
        scheduleSync(false);
    }

    @Override
    public void onVirtualPackageAdded(int vuid, String packageName) {

    }

    /**
     * Drops this user's records whose adapter has gone from mSyncAdapters or belongs to the
     * removed package. Lock order is mSyncRecords and then mSyncAdapters, as in the other pruning
     * callbacks. The file is rewritten only when something was removed.
     */
    @Override
    public void onVirtualPackageRemoved(int vuid, String packageName) {
        synchronized (mSyncRecords) {
            boolean removed = false;

            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                return;
            }

            for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                DASyncRecord record = iterator.next();
                if(record.uid != vuid) {
                    continue;
                }
                SyncAdapterConfiguration configuration;
                synchronized (mSyncAdapters) {
                    String key = record.key.account.type + "/" + record.key.authority;
                    configuration = mSyncAdapters.get(key);
                }
                if(configuration == null) {
                    iterator.remove();
                    removed = true;
                } else if(configuration.serviceInfo.packageName.equals(packageName)) {
                    iterator.remove();
                    removed = true;
                }
            }

            if(removed) {
                saveSyncRecordsLocked();
            }
        }
    }

    @Override
    public void onSystemPackageAdded(String packageName) {
        // Passing the package name limits the query to that package.
        loadSystemSyncAdapters(packageName);
    }

    /**
     * Adapters are removed first, so records served by this package then find no configuration and
     * are dropped across every user. The same pass also drops records for any other key that no
     * longer has an adapter.
     */
    @Override
    public void onSystemPackageRemoved(String packageName) {
        removeSyncAdaptersForPackageInSystem(packageName);
        synchronized (mSyncRecords) {
            boolean removed = false;
            for(int index = 0; index < mSyncRecords.size(); ++index) {
                Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.valueAt(index);
                if(syncRecordsPerUser == null) {
                    continue;
                }
                for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                    DASyncRecord record = iterator.next();

                    SyncAdapterConfiguration configuration;
                    synchronized (mSyncAdapters) {
                        String key = record.key.account.type + "/" + record.key.authority;
                        configuration = mSyncAdapters.get(key);
                    }
                    if(configuration == null) {
                        iterator.remove();
                        removed = true;
                    } else if(configuration.serviceInfo.packageName.equals(packageName)) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }

            if(removed) {
                saveSyncRecordsLocked();
            }
        }
    }

    @Override
    public void onSystemPackageReplaced(String packageName) {
        // Remove and reload. Records survive when the new version still declares the same
        // accountType/authority; only records left with no adapter are pruned. The package-name
        // branch is not used in this case.
        removeSyncAdaptersForPackageInSystem(packageName);
        loadSystemSyncAdapters(packageName);
        synchronized (mSyncRecords) {
            boolean removed = false;
            for(int index = 0; index < mSyncRecords.size(); ++index) {
                Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.valueAt(index);
                if(syncRecordsPerUser == null) {
                    continue;
                }
                for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                    DASyncRecord record = iterator.next();
                    SyncAdapterConfiguration configuration;
                    synchronized (mSyncAdapters) {
                        String key = record.key.account.type + "/" + record.key.authority;
                        configuration = mSyncAdapters.get(key);
                    }
                    if(configuration == null) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }

            if(removed) {
                saveSyncRecordsLocked();
            }
        }
    }

    @Override
    public void onPluginPackageAdded(int vuid, String packageName, boolean isSystem) {
        // Plugin adapters are loaded only for packages flagged as system.
        if(isSystem) {
            loadPluginSyncAdapters(packageName);
        }
    }

    @Override
    public void onPluginPackageRemoved(int vuid, String packageName, boolean isAutoUpgradeSystem) {
        // The adapter maps are pruned only when isAutoUpgradeSystem is true. Records tied to this
        // package's adapters, or to missing adapters, are pruned in every case.
        if(isAutoUpgradeSystem) {
            removeSyncAdaptersForPackageInPlugin(packageName);
        }

        synchronized (mSyncRecords) {
            boolean removed = false;
            for(int index = 0; index < mSyncRecords.size(); ++index) {
                Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.valueAt(index);
                if(syncRecordsPerUser == null) {
                    continue;
                }
                for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                    DASyncRecord record = iterator.next();

                    SyncAdapterConfiguration configuration;
                    synchronized (mSyncAdapters) {
                        String key = record.key.account.type + "/" + record.key.authority;
                        configuration = mSyncAdapters.get(key);
                    }
                    if(configuration == null) {
                        iterator.remove();
                        removed = true;
                    } else if(configuration.serviceInfo.packageName.equals(packageName)) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }

            if(removed) {
                saveSyncRecordsLocked();
            }
        }
    }

    @Override
    public void onPluginPackageReplaced(String packageName) {
        // Same pattern as onSystemPackageReplaced, but against the plugin adapter map.
        removeSyncAdaptersForPackageInPlugin(packageName);
        loadPluginSyncAdapters(packageName);
        synchronized (mSyncRecords) {
            boolean removed = false;
            for(int index = 0; index < mSyncRecords.size(); ++index) {
                Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.valueAt(index);
                if(syncRecordsPerUser == null) {
                    continue;
                }
                for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                    DASyncRecord record = iterator.next();

                    SyncAdapterConfiguration configuration;
                    synchronized (mSyncAdapters) {
                        String key = record.key.account.type + "/" + record.key.authority;
                        configuration = mSyncAdapters.get(key);
                    }
                    if(configuration == null) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }

            if(removed) {
                saveSyncRecordsLocked();
            }
        }
    }

    /**
     * The plugin copy's adapters are replaced by the system package's. Records tied to the package
     * are pruned only when isSystemUpgraded is false.
     */
    @Override
    public void onPluginAutoUpgradeSystemPackage(String packageName, boolean isSystemUpgraded) {
        removeSyncAdaptersForPackageInPlugin(packageName);
        loadSystemSyncAdapters(packageName);
        if (!isSystemUpgraded) {
            synchronized (mSyncRecords) {
                boolean removed = false;
                for(int index = 0; index < mSyncRecords.size(); ++index) {
                    Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.valueAt(index);
                    if(syncRecordsPerUser == null) {
                        continue;
                    }
                    for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                        DASyncRecord record = iterator.next();

                        SyncAdapterConfiguration configuration;
                        synchronized (mSyncAdapters) {
                            String key = record.key.account.type + "/" + record.key.authority;
                            configuration = mSyncAdapters.get(key);
                        }
                        if(configuration == null) {
                            iterator.remove();
                            removed = true;
                        } else if(configuration.serviceInfo.packageName.equals(packageName)) {
                            iterator.remove();
                            removed = true;
                        }
                    }
                }

                if(removed) {
                    saveSyncRecordsLocked();
                }
            }
        }
    }

    @Override
    public void onUserAdded(int vuid) {

    }

    /**
     * Drops every record of the user and rewrites the file.
     */
    @Override
    public void onUserRemoved(int vuid) {
        synchronized (mSyncRecords) {
            mSyncRecords.remove(vuid);
            saveSyncRecordsLocked();
        }
    }

    /**
     * Reads syncable before a record exists, so a first request returns -1 from getIsSyncable. It
     * validates the adapter and then creates the per-user map and record if needed. With syncable
     * < 0, a single initialize entry is queued ahead of the request. For a new account,
     * manualSyncs ends as [initialize, request]. A second call adds only another request, because
     * contains finds the initialize entry by SyncExtras equality.
     */
    @Override
    public void requestSync(int vuid, Account account, String authority, Bundle extras) {
        SyncRecordKey key = new SyncRecordKey(account, authority);
        SyncExtras syncExtras = new SyncExtras(extras);

        int syncable = getIsSyncable(vuid, account, authority);   // negative: not yet initialized
        if(!validateAccountAndAuthority(vuid, account, authority)){
            return;
        }

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if (syncRecordsPerUser == null) {
                syncRecordsPerUser = new HashMap<SyncRecordKey, DASyncRecord>();
                mSyncRecords.put(vuid, syncRecordsPerUser);
            }

            DASyncRecord record = syncRecordsPerUser.get(key);
            if (record == null) {
                record = new DASyncRecord(vuid, account, authority);
                syncRecordsPerUser.put(key, record);
            }

            if(syncable < 0) {
                Bundle initializeBundle = new Bundle();
                initializeBundle.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
                if (!record.manualSyncs.contains(new SyncExtras(initializeBundle))) {
                    record.manualSyncs.add(new SyncExtras(initializeBundle));
                }
            }
            // The request is appended even when an equal one is already queued; scheduleSync takes
            // these in list order.
            record.manualSyncs.add(syncExtras);
            saveSyncRecordsLocked();
            scheduleSync(true);
        }
    }

    /**
     * Reads the request's fields through reflection wrappers, then follows the same path as
     * requestSync. A periodic request replaces any periodSyncs entry with equal extras and uses
     * mSyncRunTimeSecs as the frequency. Unlike addPeriodicSync, there is no lower bound and
     * autoSync is not changed.
     */
    @Override
    public void sync(int vuid, SyncRequest syncRequest) {
        Account account = Reflection.android.content.SyncRequest.mAccountToSync.get(syncRequest);
        String authority = Reflection.android.content.SyncRequest.mAuthority.get(syncRequest);
        Bundle extras = Reflection.android.content.SyncRequest.mExtras.get(syncRequest);
        boolean isPeriodic = Reflection.android.content.SyncRequest.mIsPeriodic.get(syncRequest);
        long syncFlexTime = Reflection.android.content.SyncRequest.mSyncRunTimeSecs.get(syncRequest);

        if(!validateAccountAndAuthority(vuid, account, authority)){
            return;
        }

        SyncRecordKey key = new SyncRecordKey(account, authority);
        SyncExtras syncExtras = new SyncExtras(extras);
        PeriodicSyncConfig config = isPeriodic ? (new PeriodicSyncConfig(syncFlexTime)) : null;

        int syncable = getIsSyncable(vuid, account, authority);   // negative: not yet initialized

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if (syncRecordsPerUser == null) {
                syncRecordsPerUser = new HashMap<SyncRecordKey, DASyncRecord>();
                mSyncRecords.put(vuid, syncRecordsPerUser);
            }

            DASyncRecord record = syncRecordsPerUser.get(key);
            if (record == null) {
                record = new DASyncRecord(vuid, account, authority);
                syncRecordsPerUser.put(key, record);
            }

            if(syncable < 0) {
                Bundle initializeBundle = new Bundle();
                initializeBundle.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
                if (!record.manualSyncs.contains(new SyncExtras(initializeBundle))) {
                    record.manualSyncs.add(new SyncExtras(initializeBundle));
                }
            }
            if(isPeriodic) {
                record.periodSyncs.put(syncExtras, config);
            } else {
                record.manualSyncs.add(syncExtras);
            }
            saveSyncRecordsLocked();
            scheduleSync(true);
        }
    }

    /**
     * Active syncs for this account and authority are canceled first, with null extras so every
     * extras matches. Then all pending manual and periodic entries are cleared. cancel only posts
     * MSG_SYNC_FINISHED, so teardown happens later on the sync thread. mActiveSyncContexts is
     * released before mSyncRecords is taken.
     */
    @Override
    public void cancelSync(int vuid, Account account, String authority) {
        SyncRecordKey key = new SyncRecordKey(account, authority);

        if(!validateAccountAndAuthority(vuid, account, authority)){
            return;
        }
        synchronized (mActiveSyncContexts) {
            List<ActiveSyncContext> activeSyncs = getActiveSyncContextsLocked(vuid, account, authority, null, -1);
            if(activeSyncs != null) {
                for (ActiveSyncContext activeSync : activeSyncs) {
                    activeSync.cancel();
                }
            }
        }
        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if (syncRecordsPerUser == null) {
                return;
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if (record != null) {
                record.periodSyncs.clear();
                record.manualSyncs.clear();
                saveSyncRecordsLocked();
                scheduleSync(false);
            }
        }
    }

    /**
     * Cancels only the matching request. Active contexts must match its extras, and a queued
     * periodic entry is removed only if its stored frequency equals the request's run time. Manual
     * entries are removed through List.remove on SyncExtras equality, which takes out the first
     * equal entry.
     */
    @Override
    public void cancelRequest(int vuid, SyncRequest syncRequest) {
        Account account = Reflection.android.content.SyncRequest.mAccountToSync.get(syncRequest);
        String authority = Reflection.android.content.SyncRequest.mAuthority.get(syncRequest);
        Bundle extras = Reflection.android.content.SyncRequest.mExtras.get(syncRequest);
        boolean isPeriodic = Reflection.android.content.SyncRequest.mIsPeriodic.get(syncRequest);
        long syncFlexTime = Reflection.android.content.SyncRequest.mSyncRunTimeSecs.get(syncRequest);

        if(!validateAccountAndAuthority(vuid, account, authority)){
            return;
        }
        boolean removed = false;

        synchronized (mActiveSyncContexts) {
            // This helper always returns a list, which may be empty, so removed becomes true here
            // even when no context matches.
            List<ActiveSyncContext> activeSyncs = getActiveSyncContextsLocked(vuid, account, authority, extras, isPeriodic ? syncFlexTime : -1);
            if(activeSyncs != null) {
                removed = true;
                for (ActiveSyncContext activeSync : activeSyncs) {
                    activeSync.cancel();
                }
            }
        }

        SyncRecordKey key = new SyncRecordKey(account, authority);
        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if (syncRecordsPerUser == null) {
                return;
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if (record != null) {
                SyncExtras extra = new SyncExtras(extras);
                if(isPeriodic) {
                    PeriodicSyncConfig config = record.periodSyncs.get(extra);
                    // Frequencies must match exactly. With a stored 3600 and a request of 3600 the
                    // entry is removed; with a request of 1800 it is kept.
                    if(config != null && config.frequency == syncFlexTime) {
                        removed |= (record.periodSyncs.remove(extra) != null);
                    }
                } else {
                    removed |= record.manualSyncs.remove(extra);
                }

                if(removed) {
                    saveSyncRecordsLocked();
                    scheduleSync(false);
                }
            }
        }
    }

    /**
     * Returns false when the adapter fails validation or when no record exists, so the default for
     * an unseen account is off.
     */
    @Override
    public boolean getSyncAutomatically(int vuid, Account account, String authority) {
        SyncRecordKey key = new SyncRecordKey(account, authority);
        if(!validateAccountAndAuthority(vuid, account, authority)){
            return false;
        }

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                return false;
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                return false;
            }
            return record.autoSync;
        }
    }

    /**
     * Creates the record if needed, persists it and does a non-forced reschedule. SETTINGS
     * observers are notified after mSyncRecords is released.
     */
    @Override
    public void setSyncAutomatically(int vuid, Account account, String authority, boolean sync) {
        SyncRecordKey key = new SyncRecordKey(account, authority);
        if(!validateAccountAndAuthority(vuid, account, authority)){
            return;
        }

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                syncRecordsPerUser = new HashMap<SyncRecordKey, DASyncRecord>();
                mSyncRecords.put(vuid, syncRecordsPerUser);
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                record = new DASyncRecord(vuid, account, authority);
                syncRecordsPerUser.put(key, record);
            }
            record.autoSync = sync;
            saveSyncRecordsLocked();
            scheduleSync(false);
        }

        broadcastSyncObserver(vuid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    /**
     * Does not validate. It returns an empty list when there is no record, and otherwise one
     * PeriodicSync per stored extras with its frequency in seconds.
     */
    @Override
    public List<PeriodicSync> getPeriodicSyncs(int vuid, Account account, String authority) {
        List<PeriodicSync> periodicSyncProfiles = new ArrayList<PeriodicSync>();
        SyncRecordKey key = new SyncRecordKey(account, authority);
        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                return periodicSyncProfiles;
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                return periodicSyncProfiles;
            }
            for(Map.Entry<SyncExtras, PeriodicSyncConfig> entry : record.periodSyncs.entrySet()) {
                periodicSyncProfiles.add(new PeriodicSync(account, authority, entry.getKey().extras, entry.getValue().frequency));
            }
        }
        return periodicSyncProfiles;
    }

    /**
     * Clamps the frequency to at least PERIODIC_TICKLE_LIMITED. It updates the frequency of an
     * existing entry with equal extras or adds a new one. Both cases turn autoSync on and force a
     * reschedule.
     */
    @Override
    public void addPeriodicSync(int vuid, Account account, String authority, Bundle extras, long pollFrequencySeconds) {
        SyncRecordKey key = new SyncRecordKey(account, authority);

        if(!validateAccountAndAuthority(vuid, account, authority)){
            return;
        }

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                syncRecordsPerUser = new HashMap<SyncRecordKey, DASyncRecord>();
                mSyncRecords.put(vuid, syncRecordsPerUser);
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                record = new DASyncRecord(vuid, account, authority);
                syncRecordsPerUser.put(key, record);
            }

            if(pollFrequencySeconds < PERIODIC_TICKLE_LIMITED) {
                pollFrequencySeconds = PERIODIC_TICKLE_LIMITED;
            }

            SyncExtras syncExtras = new SyncExtras(extras);
            PeriodicSyncConfig config = record.periodSyncs.get(syncExtras);
            if(config != null) {
                config.frequency = pollFrequencySeconds;
                record.autoSync = true;
            } else {
                record.periodSyncs.put(syncExtras, new PeriodicSyncConfig(pollFrequencySeconds));
                record.autoSync = true;
            }

            saveSyncRecordsLocked();
            scheduleSync(true);
        }
    }

    /**
     * Does not validate; the file is rewritten only when an entry with equal extras was present.
     */
    @Override
    public void removePeriodicSync(int vuid, Account account, String authority, Bundle extras) {
        SyncRecordKey key = new SyncRecordKey(account, authority);

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                return;
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                return;
            }

            SyncExtras syncExtras = new SyncExtras(extras);
            if(record.periodSyncs.remove(syncExtras) != null) {
                saveSyncRecordsLocked();
                scheduleSync(false);
            }
        }
    }

    /**
     * -1 means uninitialized, either because there is no map for the user or no record for the
     * account and authority; otherwise the stored value is returned.
     */
    @Override
    public int getIsSyncable(int vuid, Account account, String authority) {
        SyncRecordKey key = new SyncRecordKey(account, authority);

        synchronized (mSyncRecords) {
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                return -1;  // uninitialized
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                return -1;
            }
            return record.syncable;
        }
    }

    /**
     * Clamps syncable into -1..1, so 5 becomes 1 and -3 becomes -1. autoSync is then tied to it:
     * only 1 turns auto-sync on. The record is created if needed, and no validation is done.
     */
    @Override
    public void setIsSyncable(int vuid, Account account, String authority, int syncable) {
        SyncRecordKey key = new SyncRecordKey(account, authority);

        synchronized (mSyncRecords) {
            if(syncable > 1) {
                syncable = 1;
            } else if(syncable < -1) {
                syncable = -1;
            }

            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                syncRecordsPerUser = new HashMap<SyncRecordKey, DASyncRecord>();
                mSyncRecords.put(vuid, syncRecordsPerUser);
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                record = new DASyncRecord(vuid, account, authority);
                syncRecordsPerUser.put(key, record);
            }

            record.syncable = syncable;
            record.autoSync = (syncable == 1);

            saveSyncRecordsLocked();
            scheduleSync(true);
        }

        broadcastSyncObserver(vuid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    /**
     * Combines this vuid's active contexts with ContentResolver.getCurrentSyncs from the host
     * process, so callers also see host-side syncs.
     */
    @Override
    public List<SyncInfo> getCurrentSyncs(int vuid) {
        List<SyncInfo> syncs = new ArrayList<SyncInfo>();
        synchronized (mActiveSyncContexts) {
            for (ActiveSyncContext asc : mActiveSyncContexts) {
                if (asc.vuid == vuid) {
                    syncs.add(asc.syncInfo);
                }
            }
        }

        List<SyncInfo> copy = ContentResolver.getCurrentSyncs();
        if(copy != null) {
            syncs.addAll(copy);
        }
        return syncs;
    }

    /**
     * Matches on the SyncInfo account and authority of each context owned by the vuid.
     */
    @Override
    public boolean isSyncActive(int vuid, Account account, String authority) {
        synchronized(mActiveSyncContexts) {
            for (ActiveSyncContext asc : mActiveSyncContexts) {
                if (asc.vuid == vuid) {
                    if (asc.syncInfo.account.equals(account) && asc.syncInfo.authority.equals(authority)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A sync that is running counts as not pending. Otherwise it is pending only when the record
     * is syncable (> 0) and has a queued manual request, or a periodic entry whose next time is at
     * or before the current wall-clock time.
     */
    @Override
    public boolean isSyncPending(int vuid, Account account, String authority) {
        synchronized(mActiveSyncContexts) {
            for (ActiveSyncContext asc : mActiveSyncContexts) {
                if (asc.vuid == vuid) {
                    if (asc.syncInfo.account.equals(account) && asc.syncInfo.authority.equals(authority)) {
                        return false;
                    }
                }
            }
        }

        synchronized (mSyncRecords) {
            long currentTime = System.currentTimeMillis();
            SyncRecordKey key = new SyncRecordKey(account, authority);
            Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(vuid);
            if(syncRecordsPerUser == null) {
                return false;
            }
            DASyncRecord record = syncRecordsPerUser.get(key);
            if(record == null) {
                return false;
            }

            if(record.syncable <= 0) {
                return false;
            }

            if(record.manualSyncs != null && record.manualSyncs.size() > 0) {
                return true;
            }

            Iterator<PeriodicSyncConfig> iterator = record.periodSyncs.values().iterator();
            while(iterator.hasNext()) {
                PeriodicSyncConfig periodic = iterator.next();
                if(periodic.next <= currentTime) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null observer is ignored. Registering the same observer again replaces its mask.
     */
    @Override
    public void addStatusChangeListener(int vuid, int mask, ISyncStatusObserver observer) {
        if(observer != null) {
            synchronized (mStatusObservers) {
                Map<ISyncStatusObserver, Integer> statusObserversPerUser = mStatusObservers.get(vuid);
                if(statusObserversPerUser == null) {
                    statusObserversPerUser = new HashMap<ISyncStatusObserver, Integer>();
                    mStatusObservers.put(vuid, statusObserversPerUser);
                }
                statusObserversPerUser.put(observer, mask);
            }
        }
    }

    @Override
    public void removeStatusChangeListener(int vuid, ISyncStatusObserver observer) {
        if(observer != null) {
            synchronized (mStatusObservers) {
                Map<ISyncStatusObserver, Integer> statusObserversPerUser = mStatusObservers.get(vuid);
                if(statusObserversPerUser != null) {
                    statusObserversPerUser.remove(observer);
                }
            }
        }
    }

    /**
     * Enabling triggers a non-forced reschedule. Disabling only stops non-forced scheduleSync runs
     * from picking this user, because forced runs ignore the flag.
     */
    @Override
    public void setMasterSyncAutomatically(int vuid, boolean flag) {
        synchronized (mSyncRecords) {
            mMasterSyncAutomatically.put(vuid, flag);
            if(flag) {
                scheduleSync(false);
            }
            saveSyncRecordsLocked();
        }
        broadcastSyncObserver(vuid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public boolean getMasterSyncAutomatically(int vuid) {
        Boolean copy = mMasterSyncAutomatically.get(vuid);
        // An unset vuid defaults to true.
        return copy == null ? true : copy;
    }

    /**
     * Scans every adapter regardless of vuid or account type. A package that declares the
     * authority for several account types appears once per declaration.
     */
    @Override
    public String[] getSyncAdapterPackagesForAuthority(int vuid, String authority) {
        synchronized (mSyncAdapters) {
            List<String> syncAdapterPackages = new ArrayList<String>();
            for (SyncAdapterConfiguration config : mSyncAdapters.values()) {
                if (config != null && config.type.authority.equals(authority)) {
                    syncAdapterPackages.add(config.serviceInfo.packageName);
                }
            }
            String[] packages = new String[syncAdapterPackages.size()];
            return syncAdapterPackages.toArray(packages);
        }
    }

    /**
     * msg.obj is an ActiveSyncContext for every message except MSG_NEXT_TICKLE, where the cast
     * yields null and is not used.
     */
    class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ActiveSyncContext asc = (ActiveSyncContext) msg.obj;
            switch (msg.what) {
                case MSG_NEXT_TICKLE:
                    scheduleSync(false);
                    break;

                case MSG_CONNECTED:
                    // Posted by onServiceConnected once the adapter interface has been obtained.
                    asc.sync();
                    break;

                case MSG_DISCONNECTED:
                // Disconnect, expiry, death, cancel and a normal finish all lead to the same
                // teardown; a null result tells it the adapter never reported completion.
                case MSG_EXPIRY:
                case MSG_SYNC_FINISHED:
                    asc.runSyncFinishedOrCanceled();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * A forced run drops any queued tickle and continues. A non-forced run yields to an already
     * queued one. Both return without requeueing while a sync is active, because
     * closeActiveSyncContext posts the next tickle. They also return without requeueing when
     * offline, because networkReceiver forces a run on reconnect.
     */
    private void scheduleSync(boolean isForced) {
        if(isForced) {
            mSyncHandler.removeMessages(MSG_NEXT_TICKLE);
        } else {
            if(mSyncHandler.hasMessages(MSG_NEXT_TICKLE)) {
                return;
            }
        }

        long now = System.currentTimeMillis();

        synchronized (mActiveSyncContexts) {
            if(mActiveSyncContexts.size() > 0) {
                return;
            }
        }

        NetworkInfo status = mConnectivityManager.getActiveNetworkInfo();
        if(status == null || !status.isConnected()) {
            return;
        }

        mSyncHandler.removeMessages(MSG_NEXT_TICKLE);
        // Only adapters whose package is currently running in the same vuid are considered.
        SparseArray<Set<String>> runningPackages = mDAActivityManager.getRunningPackagesSnapshot();

        // The active-list check is repeated under mSyncRecords because the add below happens under
        // the same lock, so two callers cannot both start a sync.
        synchronized (mSyncRecords) {
            synchronized (mActiveSyncContexts) {
                if(mActiveSyncContexts.size() > 0) {
                    return;
                }
            }
            DASyncRecord syncRecord = null;
            SyncExtras syncExtras = null;
            SyncAdapterConfiguration configuration = null;
            int uid = 0;
            // Starts at 300000 ms and is lowered to the nearest future periodic due time, which
            // becomes the delay of the next tickle when nothing is started.
            long timeout = NETWORK_TICKLE_INTERVAL * 1000;

            // Users are visited in ascending vuid order and records in HashMap order. For each
            // record the order is: the first queued manual request, which is removed; then the
            // first due periodic entry, whose next time is advanced; then a default sync. The
            // first match ends both loops.
            brk:
            for(int index = 0; index < runningPackages.size(); ++index) {
                uid = runningPackages.keyAt(index);
                Set<String> packages = runningPackages.valueAt(index);
                // A forced run ignores the master auto-sync flag.
                if(isForced || getMasterSyncAutomatically(uid)) {
                    Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(uid);
                    if(syncRecordsPerUser == null) {
                        continue;
                    }

                    for(Iterator<DASyncRecord> iterator = syncRecordsPerUser.values().iterator(); iterator.hasNext(); ) {
                        DASyncRecord record = iterator.next();

                        String key = record.key.account.type + "/" + record.key.authority;
                        configuration = mSyncAdapters.get(key);
                        if(configuration == null || !packages.contains(configuration.serviceInfo.packageName)) {
                            continue;
                        }

                        if(record.manualSyncs.size() > 0) {
                            syncRecord = record;
                            syncExtras = syncRecord.manualSyncs.remove(0);
                            break brk;
                        }

                        for(Map.Entry<SyncExtras, PeriodicSyncConfig> entry : record.periodSyncs.entrySet()) {
                            PeriodicSyncConfig config = entry.getValue();
                            if(config.next <= now) {
                                syncRecord = record;
                                syncExtras = entry.getKey();
                                config.updateNextSync();
                                break brk;
                            }
                            // Example: now is 1000000 and next is 1120000, so the difference
                            // 120000 is below the current 300000 and becomes the timeout.
                            if(config.next - now < timeout) {
                                timeout = config.next - now;
                                if(timeout <= 0) {
                                    timeout = config.frequency;
                                }
                            }
                        }

                        // A default sync needs the adapter to be always syncable or
                        // record.syncable > 0, and the last start on this record more than 300000
                        // ms ago. For example, lastSync = now - 400000 qualifies. autoSync is not
                        // consulted here.
                        if(configuration != null && (configuration.type.isAlwaysSyncable() || record.syncable > 0)
                          && record.lastSync + NETWORK_TICKLE_INTERVAL * 1000 < now) {
                            syncRecord = record;
                            syncExtras = new SyncExtras(new Bundle());
                            break brk;
                        }
                    }
                }
            }

            // configuration holds the adapter looked up last; after a break it belongs to the
            // chosen record.
            if(syncRecord == null || syncExtras == null || configuration == null ) {
                mSyncHandler.removeMessages(MSG_NEXT_TICKLE);
                mSyncHandler.sendMessageDelayed(mSyncHandler.obtainMessage(MSG_NEXT_TICKLE), timeout);
            } else {
                // lastSync is stamped and saved before binding, so the default-sync gap counts
                // from this attempt even if binding fails.
                syncRecord.lastSync = now;
                saveSyncRecordsLocked();

                // uid still holds the vuid of the loop iteration that broke out.
                ActiveSyncContext asc = new ActiveSyncContext(uid, configuration, syncRecord.key.account, syncExtras.extras);
                synchronized (mActiveSyncContexts) {
                    mActiveSyncContexts.add(asc);
                }

                // On bind failure the context is closed, which removes it and posts a tickle. The
                // entry taken for it is not restored: a manual request stays removed and a
                // periodic entry stays advanced.
                if (!asc.bind()) {
                    asc.closeActiveSyncContext();
                }
            }
        }
    }

    /**
     * The caller must hold mActiveSyncContexts. Null extras matches every context; otherwise
     * extras are compared with DASyncRecord.syncExtrasEquals using false as the third argument.
     */
    private List<ActiveSyncContext> getActiveSyncContextsLocked(int vuid, Account account, String authority, Bundle extras, long frequency) {
        List<ActiveSyncContext> syncs = new ArrayList<ActiveSyncContext>();
        for (ActiveSyncContext asc : mActiveSyncContexts) {
            if(asc.vuid != vuid || !asc.account.equals(account) ||
              !asc.configuration.type.authority.equals(authority)) {
                continue;
            }
            if(extras != null && !DASyncRecord.syncExtrasEquals(asc.extras, extras, false)) {
                continue;
            }
            syncs.add(asc);
        }

        return syncs;
    }

    /**
     * Drops every adapter of the package from the merged map and from the system map; the two
     * locks are taken one after the other, not nested.
     */
    private void removeSyncAdaptersForPackageInSystem(String packageName) {
        synchronized (mSyncAdapters) {
            for(Iterator<SyncAdapterConfiguration> iterator = mSyncAdapters.values().iterator(); iterator.hasNext(); ) {
                SyncAdapterConfiguration conf = iterator.next();
                if(conf.serviceInfo.packageName.equals(packageName)) {
                    iterator.remove();
                }
            }
        }

        synchronized (mSystemSyncAdapters) {
            for (Iterator<SyncAdapterConfiguration> iterator = mSystemSyncAdapters.values().iterator(); iterator.hasNext(); ) {
                SyncAdapterConfiguration conf = iterator.next();
                if (conf.serviceInfo.packageName.equals(packageName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same as the system variant, but for the plugin map.
     */
    private void removeSyncAdaptersForPackageInPlugin(String packageName) {
        synchronized (mSyncAdapters) {
            for(Iterator<SyncAdapterConfiguration> iterator = mSyncAdapters.values().iterator(); iterator.hasNext(); ) {
                SyncAdapterConfiguration conf = iterator.next();
                if(conf.serviceInfo.packageName.equals(packageName)) {
                    iterator.remove();
                }
            }
        }

        synchronized (mPluginSyncAdapters) {
            for (Iterator<SyncAdapterConfiguration> iterator = mPluginSyncAdapters.values().iterator(); iterator.hasNext(); ) {
                SyncAdapterConfiguration conf = iterator.next();
                if (conf.serviceInfo.packageName.equals(packageName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clears the merged map and reloads everything. System adapters load first, so a plugin
     * adapter with the same key replaces the system one in mSyncAdapters.
     */
    private void loadSyncAdapters() {
        mSyncAdapters.clear();
        loadSystemSyncAdapters(null);
        loadPluginSyncAdapters(null);
    }

    /**
     * For each resolved service: it reads the metadata XML, skips to the first start tag, and
     * requires the sync-adapter tag. Attributes are parsed against the declaring application's own
     * resources, and the result is stored under "accountType/authority" in both the origin map and
     * the merged map. Each entry is wrapped so that one bad package only prints its exception and
     * the rest still load; the parser is closed in finally.
     */
    private void loadSyncAdapters(List<ResolveInfo> resolveInfos, Map<String, SyncAdapterConfiguration> syncAdapters) {
        synchronized (mSyncAdapters) {
            if(resolveInfos != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    XmlResourceParser parser = null;
                    try {
                        parser = resolveInfo.serviceInfo.loadXmlMetaData(mContext.getPackageManager(), SERVICE_META_DATA);
                        if (parser == null) {
                            continue;
                        }
                        AttributeSet attrs = Xml.asAttributeSet(parser);
                        int type;
                        // Skips the prolog to the root element. If the document ends first,
                        // getName returns null and the tag check below fails.
                        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&	type != XmlPullParser.START_TAG) {
                            // Nothing to do
                        }

                        String tagName = parser.getName();
                        if (ATTRIBUTES_NAME.equals(tagName)) {
                            SyncAdapterType syncAdapter = parseSyncAdapterType(mContext.getPackageManager().getResourcesForApplication(
                                    resolveInfo.serviceInfo.applicationInfo), resolveInfo.serviceInfo.packageName, attrs);
                            if(syncAdapter != null) {
                                String key = syncAdapter.accountType + "/" + syncAdapter.authority;
                                syncAdapters.put(key, new SyncAdapterConfiguration(syncAdapter, resolveInfo.serviceInfo));
                                // A separate configuration object is stored in each map, so the
                                // two maps never share an instance.
                                mSyncAdapters.put(key, new SyncAdapterConfiguration(syncAdapter, resolveInfo.serviceInfo));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (parser != null) {
                            parser.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the system map and then queries the host PackageManager. A null or empty package name
     * queries every service with the sync adapter action; otherwise only that package is queried,
     * and the map then holds only its adapters.
     */
    private void loadSystemSyncAdapters(String packageName) {
        synchronized (mSyncAdapters) {
            mSystemSyncAdapters.clear();

            Intent intent = new Intent(SERVICE_INTERFACE);
            if(!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            try {
                List<ResolveInfo> resolveInfos = mContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
                loadSyncAdapters(resolveInfos, mSystemSyncAdapters);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the plugin map and queries through mDAPackageManager. When the package name is for a
     * phantom package, the method returns after the clear without loading anything.
     */
    private void loadPluginSyncAdapters(String packageName) {
        synchronized (mSyncAdapters) {
            mPluginSyncAdapters.clear();

            Intent intent = new Intent(SERVICE_INTERFACE);
            if(!TextUtils.isEmpty(packageName)) {
                if(mDAPackageManager.isPhantomPackage(packageName)) {
                    return;
                }
                intent.setPackage(packageName);
            }

            List<ResolveInfo> resolveInfos = mDAPackageManager.queryPluginIntentServices(-1, null, intent, null, PackageManager.GET_META_DATA);
            loadSyncAdapters(resolveInfos, mPluginSyncAdapters);
        }
    }

    /**
     * Returns null unless both contentAuthority and accountType are present. The four boolean
     * attributes default to true when absent. SyncAdapterTypeN's eight-argument constructor is
     * used when it resolved, with null as the last argument; otherwise the seven-argument one is
     * used. The TypedArray is recycled in finally, including on the early return.
     */
    private SyncAdapterType parseSyncAdapterType(Resources originRes, String packageName, AttributeSet attrs) {
        TypedArray sa = originRes.obtainAttributes(attrs, R_DA.styleable.SyncAdapter.get());
        String contentAuthority = null;
        String accountType = null;
        try {
            contentAuthority = sa.getString(R_DA.styleable.SyncAdapter_contentAuthority.get());
            accountType = sa.getString(R_DA.styleable.SyncAdapter_accountType.get());
            if(contentAuthority == null || accountType == null) {
                return null;
            }

            boolean userVisible = sa.getBoolean(R_DA.styleable.SyncAdapter_userVisible.get(), true);
            boolean supportsUploading = sa.getBoolean(R_DA.styleable.SyncAdapter_supportsUploading.get(), true);
            boolean isAlwaysSyncable = sa.getBoolean(R_DA.styleable.SyncAdapter_isAlwaysSyncable.get(), true);
            boolean allowParallelSyncs = sa.getBoolean(R_DA.styleable.SyncAdapter_allowParallelSyncs.get(), true);
            String settingsActivity = sa.getString(R_DA.styleable.SyncAdapter_settingsActivity.get());
            if(SyncAdapterTypeN.ctor != null) {
                return SyncAdapterTypeN.ctor.newInstance(contentAuthority, accountType, userVisible, supportsUploading, isAlwaysSyncable,
                        allowParallelSyncs, settingsActivity, null);
            } else {
                return Reflection.android.content.SyncAdapterType.ctor.newInstance(contentAuthority, accountType, userVisible, supportsUploading, isAlwaysSyncable, allowParallelSyncs, settingsActivity);
            }
        } finally {
            sa.recycle();
        }
    }

    /**
     * An observer is called when its registered mask shares a bit with the event mask. For
     * example, one registered for SETTINGS|ACTIVE receives a SETTINGS event. An observer whose
     * call throws RemoteException is removed through the iterator. All calls are made while
     * holding mStatusObservers.
     */
    private void broadcastSyncObserver(int vuid, int mask) {
        synchronized (mStatusObservers) {
            Map<ISyncStatusObserver, Integer> statusObservers = mStatusObservers.get(vuid);
            if(statusObservers == null) {
                return;
            }

            for(Iterator<Map.Entry<ISyncStatusObserver, Integer>> iterator = statusObservers.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<ISyncStatusObserver, Integer> entry = iterator.next();
                if((entry.getValue() & mask) != 0) {
                    try {
                        entry.getKey().onStatusChanged(mask);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Acts as the ISyncContext handed to the adapter, the ServiceConnection for the bind and the
     * death recipient for the adapter binder. Flow: bind, onServiceConnected, MSG_CONNECTED, sync,
     * then onFinished, death, disconnect, cancel or expiry, then runSyncFinishedOrCanceled, and
     * finally closeActiveSyncContext.
     */
    class ActiveSyncContext extends ISyncContext.Stub implements ServiceConnection, IBinder.DeathRecipient {
        public int vuid;
        public SyncAdapterConfiguration configuration;
        public Account account;
        public Bundle extras;
        /**
         * syncAdapter is null until the service connects. bound and isLinkedToDeath record what
         * close must undo. result stays null unless the adapter calls onFinished.
         */
        public ISyncAdapter syncAdapter;
        public boolean bound;
        public boolean isLinkedToDeath;
        public SyncInfo syncInfo;
        public PowerManager.WakeLock syncWakeLock;
        public SyncResult result;

        public ActiveSyncContext(int vuid, SyncAdapterConfiguration configuration, Account account, Bundle extras) {
            super();
            this.vuid = vuid;
            this.configuration = configuration;
            this.account = account;
            this.extras = extras;
            this.bound = false;
            isLinkedToDeath = false;
            // The SyncInfo reported by getCurrentSyncs uses id 0 and the elapsed-realtime start of
            // this context.
            syncInfo = Reflection.android.content.SyncInfo.ctor.newInstance(0, account, configuration.type.authority, SystemClock.elapsedRealtime());
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // Partial wake lock named "vuid/accountType/accountName/authority", for example
            // "10/t/n/auth"; it is acquired in bind and released in close.
            syncWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockName(vuid, account, configuration.type.authority));
        }

        /**
         * Notifies ACTIVE observers and acquires the wake lock before binding inside the vuid,
         * through mDAActivityManager with an explicit component. bound is set first so a
         * connection that arrives during the call finds it set, and it is cleared when the bind
         * reports failure.
         */
        public boolean bind() {
            broadcastSyncObserver(vuid, ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);

            try {
                syncWakeLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean result = false;
            Intent intent = new Intent(SERVICE_INTERFACE);
            intent.setComponent(new ComponentName(configuration.serviceInfo.packageName, configuration.serviceInfo.name));
            bound = true;
            try {
                result = mDAActivityManager.bindServiceAsUser(vuid, configuration.serviceInfo, intent, this, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!result) {
                bound = false;
            }
            return result;
        }

        /**
         * Undoes bind and sync in reverse order: it unlinks death, unbinds, then releases the wake
         * lock. An IllegalArgumentException from unbindService is ignored, and a release failure
         * is only printed.
         */
        public void close() {
            if(isLinkedToDeath) {
                try {
                    syncAdapter.asBinder().unlinkToDeath(this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isLinkedToDeath = false;
            }

            if(bound) {
                bound = false;
                try {
                    mContext.unbindService(this);
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }

            try {
                syncWakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called on a binder thread, so teardown is handed to the sync thread.
         */
        public void binderDied() {
            mSyncHandler.sendMessage(mSyncHandler.obtainMessage(MSG_SYNC_FINISHED, this));
        }

        public void sendHeartbeat() {

        }

        /**
         * Storing the result makes runSyncFinishedOrCanceled skip cancelSync.
         */
        public void onFinished(SyncResult result) {
            this.result = result;
            mSyncHandler.sendMessage(mSyncHandler.obtainMessage(MSG_SYNC_FINISHED, this));
        }

        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                bound = true;
                // The bound binder is a proxy; getServiceInterface returns the adapter's own
                // binder, which is then wrapped as ISyncAdapter.
                syncAdapter = ISyncAdapter.Stub.asInterface(IBindServiceProxy.Stub.asInterface(service).getServiceInterface());
                mSyncHandler.obtainMessage(MSG_CONNECTED, this).sendToTarget();
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failure to obtain the adapter goes through the normal teardown path.
                mSyncHandler.sendMessage(mSyncHandler.obtainMessage(MSG_SYNC_FINISHED, this));
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mSyncHandler.sendMessage(mSyncHandler.obtainMessage(MSG_SYNC_FINISHED, this));
        }

        /**
         * Posts the expiry timer first so a hung adapter is torn down after 1800000 ms, then links
         * to death and starts the sync with this object as its callback. An exception closes the
         * context directly, without the ACTIVE broadcast that runSyncFinishedOrCanceled would
         * send.
         */
        public void sync() {
            try {
                mSyncHandler.sendMessageDelayed(mSyncHandler.obtainMessage(MSG_EXPIRY, this), ACTIVE_SYNC_TIMEOUT * 1000);
                isLinkedToDeath = true;
                syncAdapter.asBinder().linkToDeath(this, 0);
                syncAdapter.startSync(this, configuration.type.authority, account, extras);
            } catch (Exception ex) {
                ex.printStackTrace();
                closeActiveSyncContext();
            }
        }

        /**
         * Removes only this context's pending expiry. Posting a tickle lets scheduleSync start the
         * next sync now that the list is empty.
         */
        public void closeActiveSyncContext() {
            close();
            synchronized (mActiveSyncContexts) {
                mActiveSyncContexts.remove(this);
            }
            mSyncHandler.removeMessages(MSG_EXPIRY, this);
            mSyncHandler.sendEmptyMessage(MSG_NEXT_TICKLE);
        }

        /**
         * result is still null on this path, so teardown asks the adapter to cancel.
         */
        public void cancel() {
            mSyncHandler.sendMessage(mSyncHandler.obtainMessage(MSG_SYNC_FINISHED, this));
        }

        public void runSyncFinishedOrCanceled() {
            // No reported result means the sync was cut short, so the adapter is told to cancel;
            // any error from that call, including one from a null adapter, is ignored.
            if(result == null) {
                try {
                    syncAdapter.cancelSync(this);
                } catch (Exception ex) {
                    // do nothing
                }
            }
            closeActiveSyncContext();
            // Sent after the context has left the list, so observers that query isSyncActive see
            // it inactive.
            broadcastSyncObserver(vuid, ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }

    private static String wakeLockName(int vuid, Account account, String authority) {
        return vuid + "/" + account.type + "/" + account.name + "/" + authority;
    }
    
    /**
     * The file holds a version int, a record count, and then for each record an int master flag
     * followed by the DASyncRecord parcel. Each flag is stored under the record's position in the
     * file, the same index saveSyncRecordsLocked used when it wrote the flag. A short read leaves
     * the maps empty, and an exception during parsing keeps the records read up to that point.
     */
    private void loadSyncRecords() {
        mSyncRecords.clear();
        File conf = LocalPackageService.getConfigPath(SYNC_CONFIG);
        if(!conf.exists()) {
            return;
        }

        Parcel parcel = Parcel.obtain();
        try {
            FileInputStream is = new FileInputStream(conf);
            // The file length is cast to int and the whole file is read with a single call.
            byte[] buffer = new byte[(int)conf.length()];
            int size;
            try {
                size = is.read(buffer);
            } finally {
                is.close();
            }
            if(size != buffer.length) {
                return;
            }
            parcel.unmarshall(buffer, 0, buffer.length);
            parcel.setDataPosition(0);

            int version = parcel.readInt();
            size = parcel.readInt();
            for(int index = 0; index < size; ++index) {
                mMasterSyncAutomatically.put(index, parcel.readInt() == 1);
                DASyncRecord record = new DASyncRecord(parcel);
                Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.get(record.uid);
                if(syncRecordsPerUser == null) {
                    syncRecordsPerUser = new HashMap<SyncRecordKey, DASyncRecord>();
                    mSyncRecords.put(record.uid, syncRecordsPerUser);
                }
                syncRecordsPerUser.put(record.key, record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The caller must hold mSyncRecords. Each call rewrites the whole file, flattening users in
     * SparseArray key order and records in HashMap order. Errors are printed and the parcel is
     * always recycled.
     */
    private void saveSyncRecordsLocked() {
        File conf = LocalPackageService.getConfigPath(SYNC_CONFIG);

        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(SYNCMANAGER_CONFIG_VERSION);

            List<DASyncRecord> syncRecords = new ArrayList<DASyncRecord>();
            for(int index = 0; index < mSyncRecords.size(); ++index) {
                Map<SyncRecordKey, DASyncRecord> syncRecordsPerUser = mSyncRecords.valueAt(index);
                if(syncRecordsPerUser == null) {
                    continue;
                }
                syncRecords.addAll(syncRecordsPerUser.values());
            }
            parcel.writeInt(syncRecords.size());

            for(int index = 0; index < syncRecords.size(); ++index) {
                parcel.writeInt(getMasterSyncAutomatically(index) ? 1 : 0);
                DASyncRecord record = syncRecords.get(index);
                record.writeToParcel(parcel, 0);
            }
            FileOutputStream os = new FileOutputStream(conf);
            try {
                os.write(parcel.marshall());
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Looks up the adapter by "accountType/authority". Accounts of type com.google are rejected
     * unless isGMSEnabled is true. The adapter must exist and its package must be a plugin package
     * in this vuid.
     */
    private boolean validateAccountAndAuthority(int vuid, Account account, String authority) {

        SyncAdapterConfiguration configuration;
        synchronized (mSyncAdapters) {
            String key = account.type + "/" + authority;
            configuration = mSyncAdapters.get(key);
        }

        if(!mDAActivityManager.isGMSEnabled() && "com.google".equals(account.type)) {
            return false;
        }
        if(configuration == null) {
            return false;
        }
        if(!mDAPackageManager.isPluginPackage(vuid, configuration.serviceInfo.packageName)) {
            return false;
        }

        return true;
    }

    /**
     * Root of the observer tree, with an empty name; the same object serves as the lock for the
     * whole tree and is passed to entries for their death callbacks.
     */
    private final ObserverNode mRootNode = new ObserverNode("");

    @Override
    public void unregisterContentObserver(IContentObserver observer) throws RemoteException {
        if(observer == null) {
            throw new IllegalArgumentException("You must pass a valid observer");
        }
        synchronized (mRootNode) {
            mRootNode.removeObserverLocked(observer);
        }
    }

    /**
     * The caller's uid and pid are taken from Binder and stored with the entry. The URI must have
     * an authority, or addObserverLocked throws.
     */
    @Override
    public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer, int userHandle) throws RemoteException {
        if(observer == null || uri == null) {
            throw new IllegalArgumentException("You must pass a valid uri and observer");
        }

        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        synchronized (mRootNode) {
            mRootNode.addObserverLocked(uri, observer, notifyForDescendants, mRootNode, uid, pid, userHandle);
        }
    }

    /**
     * Collects matching observers under the tree lock, then calls them outside it with the caller
     * identity cleared, so one slow observer does not hold the tree. An observer whose call throws
     * RemoteException is removed from the node that produced its call.
     */
    @Override
    public void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, int flags, int userHandle) throws RemoteException{
        if (uri == null) {
            throw new NullPointerException("Uri must not be null");
        }
        Binder.getCallingUid();
        Binder.getCallingPid();
        UserHandle.getCallingUserId.invoke();
        long identityToken = clearCallingIdentity();
        try {
            ArrayList<ObserverCall> calls = new ArrayList<ObserverCall>();
            synchronized (mRootNode) {
                mRootNode.collectObserversLocked(uri, 0, observer, observerWantsSelfNotifications, flags, userHandle, calls);
            }
            final int numCalls = calls.size();
            for (int i=0; i<numCalls; i++) {
                ObserverCall oc = calls.get(i);
                try {
                    oc.mObserver.onChange(oc.mSelfChange, uri, userHandle);

                } catch (RemoteException ex) {
                    // the observer is dead, drop it from its node
                    synchronized (mRootNode) {
                        IBinder binder = oc.mObserver.asBinder();
                        final ArrayList<ObserverNode.ObserverEntry> list = oc.mNode.mObservers;
                        int numList = list.size();
                        // The index and the bound are both decremented after a removal so the
                        // element that shifted into slot j is still examined.
                        for (int j=0; j<numList; j++) {
                            ObserverNode.ObserverEntry oe = list.get(j);
                            if (oe.observer.asBinder() == binder) {
                                list.remove(j);
                                j--;
                                numList--;
                            }
                        }
                    }
                }
            }
        } finally {
            restoreCallingIdentity(identityToken);
        }
    }

    public static final class ObserverNode {
        /**
         * Links to the observer's binder on construction. If the binder is already dead,
         * binderDied runs at once. binderDied removes the observer from the node that created this
         * entry and its children, while holding the shared tree lock.
         */
        class ObserverEntry implements IBinder.DeathRecipient {
            public final IContentObserver observer;
            public final int uid;
            public final int pid;
            public final boolean notifyForDescendants;
            private final int userHandle;
            private final Object observersLock;

            public ObserverEntry(IContentObserver o, boolean n, Object observersLock, int _uid, int _pid, int _userHandle) {
                this.observersLock = observersLock;
                observer = o;
                uid = _uid;
                pid = _pid;
                userHandle = _userHandle;
                notifyForDescendants = n;
                try {
                    observer.asBinder().linkToDeath(this, 0);
                } catch (RemoteException e) {
                    binderDied();
                }
            }

            public void binderDied() {
                synchronized (observersLock) {
                    removeObserverLocked(observer);
                }
            }
        }

        public static final int INSERT_TYPE = 0;

        public static final int UPDATE_TYPE = 1;

        public static final int DELETE_TYPE = 2;

        private String mName;
        private ArrayList<ObserverNode> mChildren = new ArrayList<ObserverNode>();
        private ArrayList<ObserverEntry> mObservers = new ArrayList<ObserverEntry>();

        public ObserverNode(String name) {
            mName = name;
        }

        /**
         * Index 0 maps to the authority and index i to path segment i - 1.
         */
        private String getUriSegment(Uri uri, int index) {
            if (uri != null) {
                if (index == 0) {
                    return uri.getAuthority();
                } else {
                    return uri.getPathSegments().get(index - 1);
                }
            } else {
                return null;
            }
        }

        /**
         * Path segments plus one for the authority; a null URI counts as 0.
         */
        private int countUriSegments(Uri uri) {
            if (uri == null) {
                return 0;
            }
            return uri.getPathSegments().size() + 1;
        }

        public final void addObserverLocked(Uri uri, IContentObserver observer, boolean notifyForDescendants, final Object observersLock,
                                      int uid, int pid, int userHandle) {
            addObserverLocked(uri, 0, observer, notifyForDescendants, observersLock, uid, pid, userHandle);
        }

        /**
         * Recurses one segment per level, reusing a child with the same name or creating one, so
         * names are unique among siblings. The entry is attached when the depth equals the segment
         * count. Registering the same observer twice adds two entries.
         */
        private void addObserverLocked(Uri uri, int index, IContentObserver observer, boolean notifyForDescendants, Object observersLock,
                                      int uid, int pid, int userHandle) {
            if (index == countUriSegments(uri)) {
                mObservers.add(new ObserverEntry(observer, notifyForDescendants, observersLock, uid, pid, userHandle));
                return;
            }

            String segment = getUriSegment(uri, index);
            if (segment == null) {
                throw new IllegalArgumentException("Invalid Uri (" + uri + ") used for observer");
            }

            int N = mChildren.size();
            for (int i = 0; i < N; i++) {
                ObserverNode node = mChildren.get(i);
                if (node.mName.equals(segment)) {
                    node.addObserverLocked(uri, index + 1, observer, notifyForDescendants, observersLock, uid, pid, userHandle);
                    return;
                }
            }

            ObserverNode node = new ObserverNode(segment);
            mChildren.add(node);
            node.addObserverLocked(uri, index + 1, observer, notifyForDescendants, observersLock, uid, pid, userHandle);
        }

        /**
         * Depth-first: children that become empty are removed, then at most one matching entry in
         * this node is removed and unlinked from death. Returns true when the node has no children
         * and no observers, which lets the parent prune it.
         */
        public final boolean removeObserverLocked(IContentObserver observer) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ObserverNode node = mChildren.get(i);
                boolean empty = node.removeObserverLocked(observer);
                if (empty) {
                    mChildren.remove(i);
                    i--;
                    size--;
                }
            }

            IBinder observerBinder = observer.asBinder();
            size = mObservers.size();
            for (int i = 0; i < size; i++) {
                ObserverEntry entry = mObservers.get(i);
                if (entry.observer.asBinder() == observerBinder) {
                    mObservers.remove(i);

                    observerBinder.unlinkToDeath(entry, 0);
                    break;
                }
            }
            if (mChildren.size() == 0 && mObservers.size() == 0) {
                return true;
            }
            return false;
        }

        /**
         * Skips the notifying observer itself unless it asked for self notifications. A user
         * handle of -1 on either side matches any user. At a leaf node, entries that observe
         * descendants are skipped when bit value 2 is set in flags. At an ancestor node, only
         * entries that observe descendants are collected.
         */
        private void collectMyObserversLocked(boolean leaf, IContentObserver observer, boolean observerWantsSelfNotifications,
                                             int flags, int targetUserHandle, ArrayList<ObserverCall> calls) {
            int N = mObservers.size();
            IBinder observerBinder = observer == null ? null : observer.asBinder();
            for (int i = 0; i < N; i++) {
                ObserverEntry entry = mObservers.get(i);

                boolean selfChange = (entry.observer.asBinder() == observerBinder);
                if (selfChange && !observerWantsSelfNotifications) {
                    continue;
                }

                // -1 stands for all users
                boolean userScopeValid = (targetUserHandle == -1) || (entry.userHandle == -1)
                        || (targetUserHandle == entry.userHandle);
                if (!userScopeValid) {
                    continue;
                }

                if (leaf) {
                    if ((flags & 2) != 0 && entry.notifyForDescendants) {
                        continue;
                    }
                } else {
                    if (!entry.notifyForDescendants) {
                        continue;
                    }
                }
                calls.add(new ObserverCall(this, entry.observer, selfChange, entry.uid));
            }
        }

        public final void collectObserversLocked(Uri uri, int index, IContentObserver observer, boolean observerWantsSelfNotifications,
                                               int flags, int targetUserHandle, ArrayList<ObserverCall> calls) {
            String segment = null;
            int segmentCount = countUriSegments(uri);
            if (index >= segmentCount) {
                collectMyObserversLocked(true, observer, observerWantsSelfNotifications, flags, targetUserHandle, calls);
            } else if (index < segmentCount){
                segment = getUriSegment(uri, index);
                collectMyObserversLocked(false, observer, observerWantsSelfNotifications, flags, targetUserHandle, calls);
            }

            int numChildren = mChildren.size();
            for (int i = 0; i < numChildren; i++) {
                ObserverNode child = mChildren.get(i);
                if (segment == null || child.mName.equals(segment)) {
                    child.collectObserversLocked(uri, index + 1, observer, observerWantsSelfNotifications, flags, targetUserHandle, calls);
                    if (segment != null) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Records one pending callback. The node is kept so notifyChange can drop a dead observer from
     * the node that produced the call; mObserverUserId is filled with the entry's uid.
     */
    public static final class ObserverCall {
        final ObserverNode mNode;
        final IContentObserver mObserver;
        final boolean mSelfChange;
        final int mObserverUserId;

        ObserverCall(ObserverNode node, IContentObserver observer, boolean selfChange, int observeUserId) {
            mNode = node;
            mObserver = observer;
            mSelfChange = selfChange;
            mObserverUserId = observeUserId;
        }
    }
}
