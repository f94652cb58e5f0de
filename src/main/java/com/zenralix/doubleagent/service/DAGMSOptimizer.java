/*
 * Tracks, per vuid, whether a GMS process has started, and posts one-time setup work to the main
 * thread. onGMSProcessStarted decides under the object lock whether this is the user's first
 * setup, or the first start seen for a user whose setup already completed. It then posts a
 * GMSProcessStartOperation, which sends targeted broadcasts to whitelisted receivers and either
 * reports initialization or asks the account manager to check in. systemReady must be called
 * before onGMSProcessStarted, because it sets the package manager that method reads.
 */
package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.Configuration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DAGMSOptimizer {
    /**
     * Names count as persistent only while Configuration.LOW_MEMORY_MODE is on.
     */
    private final static Set<String> PERSISTENT_PROCESSES;

    static {
        PERSISTENT_PROCESSES = new HashSet<>();
        PERSISTENT_PROCESSES.add("com.google.android.gms.persistent");
        PERSISTENT_PROCESSES.add("com.google.process.gapps");
    }

    private DAActivityManager mActivityManager;
    private DAPackageManager mPackageManager;
    /**
     * Per-vuid flag with three states. An absent key means no start has been seen, true means
     * started, and false means stopped after a start; absent versus false decides the check-in
     * case.
     */
    private SparseBooleanArray mGMSStarted;
    private Handler mHandler;

    public static boolean isPersistentProcess(String processName) {
        return Configuration.LOW_MEMORY_MODE && PERSISTENT_PROCESSES.contains(processName);
    }

    public DAGMSOptimizer(DAActivityManager activityManager) {
        mActivityManager = activityManager;
        mGMSStarted = new SparseBooleanArray();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void systemReady() {
        mPackageManager = mActivityManager.getPackageManager();
    }

    /**
     * If setup is not yet completed, it is marked done and full initialization is requested. If
     * setup is done and the vuid has no entry, check-in is requested. A false entry is simply set
     * to true, and a true entry does nothing. For example, after onUserStopped(5), the next start
     * for vuid 5 posts nothing.
     */
    public void onGMSProcessStarted(int vuid, String processName) {
        boolean initialize = false;
        boolean trinity = false;
        synchronized (this) {
            if (!mGMSStarted.get(vuid)) {
                if (!mPackageManager.gmsSetupCompleted(vuid)) {
                    mPackageManager.setGMSSetupCompleted(vuid);
                    initialize = true;
                } else {
                    if (mGMSStarted.indexOfKey(vuid) < 0) {
                        trinity = true;
                    }
                }
                mGMSStarted.put(vuid, true);
            }
        }
        // The work is posted outside the lock to the main looper, so broadcasts and check-in do
        // not run under this monitor or on the caller's thread.
        if (initialize || trinity) {
            mHandler.post(new GMSProcessStartOperation(vuid, initialize, trinity));
        }
    }

    public void onUserStopped(int vuid) {
        synchronized (this) {
            mGMSStarted.put(vuid, false);
        }
    }

    public boolean isGMSStarted(int vuid) {
        synchronized (this) {
            return mGMSStarted.get(vuid);
        }
    }

    private void initializeStep1(int vuid) {
        List<Intent> intents = new ArrayList<>();
        addGMSTargetedIntents(vuid, intents, new Intent(Intent.ACTION_BOOT_COMPLETED));
        addGMSTargetedIntents(vuid, intents, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        addGMSTargetedIntents(vuid, intents, new Intent(LocationManager.MODE_CHANGED_ACTION));
        for (int i = 0; i < intents.size(); i++) {
            mActivityManager.sendBroadcastAsUser(vuid, intents.get(i));
        }
    }

    private void checkInGooglePlay(int vuid) {
        mActivityManager.getAccountManager().checkInGooglePlay(vuid);

    }

    /**
     * Reports initialization to the UI callback, then replays the current SIM state, if there is
     * one, to GMS receivers only.
     */
    private void initializeStep2(int vuid) {
        DAActivityManager.getUICallBack().reportGMSInitialize();
        List<Intent> intents = new ArrayList<>();
        // Sticky broadcast: registering a null receiver returns the last SIM state intent
        Intent simIntent = mActivityManager.getContext().registerReceiver(null, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
        if (simIntent != null) {
            addGMSTargetedIntents(vuid, intents, simIntent);
        }
        for (int i = 0; i < intents.size(); i++) {
            mActivityManager.sendBroadcastAsUser(vuid, intents.get(i));
        }
    }

    /**
     * Adds one explicit copy of the intent for each resolved receiver whose package is in
     * WhiteLists.GMS_PKG_LIST, leaving the original intent unchanged. Failures are printed, and
     * the list keeps whatever was added before the failure.
     */
    private void addGMSTargetedIntents(int vuid, List<Intent> intents, Intent intent) {
        try {
            List<ResolveInfo> receivers = mActivityManager.getContext().getPackageManager().queryBroadcastReceivers(intent, 0);
            for (ResolveInfo receiver : receivers) {
                if (WhiteLists.GMS_PKG_LIST.contains(receiver.activityInfo.packageName)) {
                    Intent gmsIntent = new Intent(intent);
                    gmsIntent.setComponent(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
                    intents.add(gmsIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class GMSProcessStartOperation implements Runnable {
        private int vuid;
        private boolean initializeNeeded;
        private boolean checkInNeeded;

        public GMSProcessStartOperation(int vuid, boolean initializeNeeded, boolean checkInNeeded) {
            this.vuid = vuid;
            this.initializeNeeded = initializeNeeded;
            this.checkInNeeded = checkInNeeded;
        }

        /**
         * Targeted broadcasts run first in both cases. onGMSProcessStarted never sets both flags,
         * so only one of step 2 and check-in follows.
         */
        @Override
        public void run() {
            if (initializeNeeded || checkInNeeded) {
                initializeStep1(vuid);
            }
            if (initializeNeeded) {
                initializeStep2(vuid);
            }
            if (checkInNeeded) {
                checkInGooglePlay(vuid);
            }
        }
    }
}
