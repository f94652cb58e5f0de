/*
 * Wraps the activity-manager binder from ServiceLocator, which is the same binder whose death
 * makes ServiceLocator end the process. Its methods forward pid- or uid-scoped requests to the
 * remote manager, one call each: launching, starting services, broadcasts, activities, stopping
 * packages, and listing tasks or processes. On RemoteException each method prints the error and
 * returns a fallback: null for objects, -1 for killPackages and false for booleans. The exception
 * is isRunning, which reports true.
 */
package com.zenralix.parallel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.mdremote.common.DAProcessRecord;
import com.zenralix.mdremote.common.IActivityManager2;

import java.util.List;

public final class ProcessClient {
    private volatile static ProcessClient instance;
    private IActivityManager2 service;

    private ProcessClient(IActivityManager2 service) {
        this.service = service;
    }

    public static ProcessClient getInstance(Context context) {
        if (instance == null) {
            // Stays null until the locator connects, and each getInstance call tries again until
            // then.
            IActivityManager2 service = ServiceLocator.getProcessService(context);
            if (service != null) {
                instance = new ProcessClient(service);
            }
        }
        return instance;
    }

    public final void setProcessTag(int pid, String tag) {
        try {
            // Passes the tag as the second argument of launchPackageAsUser, with null as the
            // third.
            service.launchPackageAsUser(pid, tag, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void startProcess(int uid) {
        try {
            // The uid is handed to enableAppProxy; killProcess sends its pid to disableAppProxy.
            service.enableAppProxy(uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void forwardIntent(int pid, Intent intent) {
        try {
            // Argument order is pid, then null, then the intent.
            service.startServiceAsUser(pid, null, intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final boolean deliverIntent(int pid, Intent intent) {
        boolean deliver = false;
        try {
            // True only when the remote broadcast call returns true; false on failure.
            deliver = service.sendBroadcastAsUser(pid, intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return deliver;
    }

    public final void dispatchIntent(int pid, Intent intent) {
        try {
            // Here the intent comes before the null argument, unlike in forwardIntent.
            service.startActivityAsUser(pid, intent, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void killProcess(int pid) {
        try {
            service.disableAppProxy(pid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final boolean handlePackageOp(int pid, String packageName, String op) {
        boolean succ = false;
        try {
            // op is passed as the third argument. The answer of isProcessHasStartedActivity is
            // returned, or false on failure.
            succ = service.isProcessHasStartedActivity(pid, packageName, op);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return succ;
    }

    public final int killPackages(int pid, List<String> packageName) {
        int ret = -1;
        try {
            // The list is sent whole. Its remote result is returned, or -1 on failure.
            ret = service.stopUser(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final DAProcessRecord getProcessRecord(int pid) {
        DAProcessRecord ret = null;
        try {
            ret = service.findProcessRecordByPid(pid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        List<ActivityManager.RunningTaskInfo> ret = null;
        try {
            // maxNum goes through as the first argument and 1 as the second.
            ret = service.getRunningTasks(maxNum, 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final List<DAProcessInfo> getProcessInfoList(int uid, int type) {
        List<DAProcessInfo> ret = null;
        try {
            // uid and type are passed through; returns null on failure.
            ret = service.getRunningProcessInfo(uid, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final void setProcessAlias(int pid, String alias) {
        try {
            // alias is sent as the second argument of checkPackageNotResponding, and nothing comes
            // back.
            service.checkPackageNotResponding(pid, alias);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final boolean isRunning() {
        boolean ret = false;
        try {
            ret = service.isGMSEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed call counts as true, so it reads the same as an enabled answer from the
            // service.
            ret = true;
        }
        return ret;
    }

    public final void prepareEnvironment() {
        try {
            // Calls reset on the remote side; a failure is only printed.
            service.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final boolean isReady() {
        boolean result = false;
        try {
            // False both when the service answers false and when the call fails.
            result = service.isInitialized();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void setEnabled(boolean enabled) {
        try {
            // Forwards the flag to setGMSEnabled; a failure is only printed.
            service.setGMSEnabled(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
