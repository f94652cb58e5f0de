package com.zenralix.mdremote.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.SparseArray;

import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageStatsObserver;
import com.zenralix.mdremote.common.DAJobInfo;
import com.zenralix.doubleagent.service.DANotificationRecord;
import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.mdremote.common.DAProcessRecord;
import com.zenralix.mdremote.common.IActivityManager2;
import com.zenralix.mdremote.common.IRemoteStatsObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ActivityManagerStub extends IActivityManager2.Stub {
    private static HashMap<IBinder, DAPackageStatsObserver> statsObservers = new HashMap<>();
    private DAActivityManager activityManager;

    ActivityManagerStub(DAActivityManager manager) {
        activityManager = manager;
    }

    public final void startActivityAsUser(int vuid, Intent intent) {
        activityManager.startActivityAsUser(vuid, intent);
    }

    public final void launchPackageAsUser(int vuid, String packageName) {
        activityManager.launchPackageAsUser(vuid, packageName);
    }

    @Override
    public final void reset() {
        activityManager.reset();
    }

    @Override
    public final void onMobileAppDownloadAutoCancel(String packageName) {
        activityManager.onMobileAppDownloadAutoCancel(packageName);
    }

    @Override
    public final List<String> getRunningPackagesSnapshot() {
        SparseArray<Set<String>> running = activityManager.getRunningPackagesSnapshot();
        int N = running.size();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            result.addAll(running.valueAt(i));
        }
        return result;
    }

    @Override
    public final int getActivityThemeId(int vuid, IBinder token, int resid, boolean onlyInstantiate) {
        return activityManager.getActivityThemeId(vuid, token, resid, onlyInstantiate);
    }

    public final int stopUser(int vuid) {
        return activityManager.stopUser(vuid);
    }

    @Override
    public final void startServiceAsUser(int vuid, ServiceInfo info, Intent intent) {
        activityManager.startServiceAsUser(vuid, info, intent);
    }

    @Override
    public final void notifyDownloadRemoved(long[] ids) {
        activityManager.notifyDownloadRemoved(ids);
    }

    @Override
    public final void handlePackageUpdate(int vuid, String path) {
        activityManager.handlePackageUpdate(vuid, path);
    }

    @Override
    public final boolean stopService(int vuid, String packageName, ComponentName className, int flags) {
        return activityManager.stopService(vuid, packageName, className, flags);
    }

    @Override
    public final boolean isPackageRunning(int vuid, String packageName) {
        return activityManager.isPackageRunning(vuid, packageName);
    }

    @Override
    public final void startActivityAsUser(int vuid, Intent intent, Bundle options) {
        activityManager.startActivityAsUser(vuid, intent, options);
    }

    @Override
    public final void launchPackageAsUser(int vuid, String packageName, Bundle options) {
        activityManager.launchPackageAsUser(vuid, packageName, options);
    }

    @Override
    public final void startHiddenForegroundService(int vuid) {
        activityManager.startHiddenForegroundService(vuid);
    }

    @Override
    public final DAJobInfo getJobInfo(int jobId) {
        return DAJobInfo.wrap(activityManager.getJobId(jobId));
    }

    @Override
    public final int cancelJob(int callingUid, String namespace, int jobId) {
        return activityManager.cancelJob(callingUid, namespace, jobId);
    }

    @Override
    public final int scheduleJob(int callingUid, String namespace, int jobId, String packageName, PersistableBundle extras) {
        return activityManager.scheduleJob(callingUid, namespace, jobId, packageName, extras);
    }

    @Override
    public final void registerStatsObserver(final IRemoteStatsObserver observer) {
        // Both start and stop events are forwarded through the same remote callback.
        DAPackageStatsObserver statsObserver = new DAPackageStatsObserver() {
            @Override
            public final void onPackageStarted(int vuid, String packageName) {
                try {
                    observer.onPackageStatsChanged(vuid, packageName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onPackageStopped(int vuid, String packageName) {
                try {
                    observer.onPackageStatsChanged(vuid, packageName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        activityManager.registerStatsObserver(statsObserver);
        statsObservers.put(observer.asBinder(), statsObserver);
    }

    @Override
    public final int getShortCutBorderId() {
        return activityManager.getShortCutBorderId();
    }

    @Override
    public final boolean filterBroadcast(int vuid, Intent intent, String packageName) {
        return activityManager.filterBroadcast(vuid, intent, packageName);
    }

    @Override
    public final boolean canReceiveBroadcast(int vuid, Intent intent) {
        return activityManager.canReceiveBroadcast(vuid, intent);
    }

    @Override
    public final void setLowMemoryMode(boolean lowMemoryModeEnabled) {
        activityManager.setLowMemoryMode(lowMemoryModeEnabled);
    }

    @Override
    public final List<ActivityManager.RecentTaskInfo> getRecentTasks(int vuid, int maxNum, int flags) {
        return activityManager.getRecentTasks(vuid, maxNum, flags).getList();
    }

    @Override
    public final void cancelJobs(int vuid, String namespace) {
        activityManager.cancelJobs(vuid, namespace);
    }

    @Override
    public final DANotificationRecord clearNotification(int vuid, String pkg, int id, String tag) {
        return activityManager.clearNotification(vuid, pkg, id, tag);
    }

    @Override
    public final List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(int vuid) {
        return activityManager.getRunningAppProcesss(vuid).getList();
    }

    @Override
    public final List<DAProcessInfo> getRunningProcessInfo(int vuid, int mode) {
        return DAProcessInfo.wrapList(activityManager.getRunningProcessInfo(vuid, mode));
    }

    @Override
    public final int getNotificationIconOverride(String packageName) {
        return activityManager.getNotificationIconOverride(packageName);
    }

    @Override
    public final void broadcastToSystem(Intent intent, String packageName, boolean async, boolean enablePermissionCheck) {
        activityManager.broadcastToSystem(intent, packageName, async, enablePermissionCheck);
    }

    @Override
    public final void clearPendingIntentCache(IBinder pendingIntent) {
        activityManager.clearPendingIntentCache(pendingIntent);
    }

    @Override
    public final void reportBadgerPackage(int vuid, String packageName, String className, int mode) {
        activityManager.reportBadgerPackage(vuid, packageName, className, mode);
    }

    @Override
    public final void reportAppCrash(int vuid, String packageName, String className, int mode) {
        activityManager.reportAppCrash(vuid, packageName, className, mode);
    }

    public final int stopUser(int userId, boolean force) {
        return activityManager.stopUser(userId, force);
    }

    @Override
    public final List<String> getRunningPackages(int userId) {
        Set<String> running = activityManager.getRunningPackages(userId);
        List<String> result = new ArrayList<>();
        result.addAll(running);
        return result;
    }

    @Override
    public final IBinder getContentProvider(int vuid, ProviderInfo info) {
        return activityManager.getContentProvider(vuid, info);
    }

    @Override
    public final PendingIntent createNotificationProxyIntent(int vuid, String pkg, int id, String tag, String channelId, PendingIntent intent) {
        return activityManager.createNotificationProxyIntent(vuid, pkg, id, tag, channelId, 2, intent);
    }

    @Override
    public final DAProcessRecord findProcessRecordByPid(int vuid) {
        return DAProcessRecord.wrap(activityManager.findProcessRecordByPid(vuid));
    }

    @Override
    public final int checkPermission(int vuid, String permission, int pid, int uid) {
        return activityManager.checkPermission(vuid, permission, pid, uid);
    }

    @Override
    public final void unregisterStatsObserver(IRemoteStatsObserver observer) {
        synchronized (statsObservers) {
            DAPackageStatsObserver statsObserver = statsObservers.remove(observer.asBinder());
            if (statsObserver != null) {
                activityManager.unregisterStatsObserver(statsObserver);
            }
        }
    }

    @Override
    public final String getPendingIntentCreator(IBinder pendingIntent) {
        return activityManager.getPendingIntentCreator(pendingIntent);
    }

    @Override
    public final int stopUser(int vuid, List<String> executePreBoot) {
        Set<String> executePrebootSet = new HashSet<>();
        executePrebootSet.addAll(executePreBoot);
        return activityManager.stopUser(vuid, executePrebootSet);
    }

    @Override
    public final void reportAppProcessStart(int vuid, int avuid, int processPid, String callerPkg, String avuidKey, boolean isSystem) {
        activityManager.reportAppProcessStart(vuid, avuid, processPid, callerPkg, avuidKey, isSystem);
    }

    @Override
    public final boolean isProcessHasStartedActivity(int callingUid, String callingPackage, String targetPackage) {
        return activityManager.isProcessHasStartedActivity(callingUid, callingPackage, targetPackage);
    }

    @Override
    public final void onNewAccountAdded(String accountType) {
        activityManager.onNewAccountAdded(accountType);
    }

    @Override
    public final int forceStopPackage(int timeoutSeconds, String packageName) {
        return activityManager.forceStopPackage(timeoutSeconds, packageName);
    }

    @Override
    public final void startPhantomPackage(int uid, String packageName) {
        activityManager.startPhantomPackage(uid, packageName);
    }

    public final void startServiceAsUser(int uid, Intent intent) {
        activityManager.startServiceAsUser(uid, intent);
    }

    @Override
    public final boolean isInitialized() {
        return DAActivityManager.initialized();
    }

    @Override
    public final boolean isGMSStarted(int pid) {
        return activityManager.isGMSStarted(pid);
    }

    @Override
    public final void onActivityFinish(IBinder token) {
        activityManager.onActivityFinish(token);
    }

    @Override
    public final PendingIntent getHiddenForegroundServiceIntent(int vuid) {
        return activityManager.getHiddenForegroundServiceIntent(vuid);
    }

    @Override
    public final void reportPackageStart(String pkg) {
        activityManager.reportPackageStart(pkg);
    }

    @Override
    public final List<ActivityManager.RunningTaskInfo> getRunningTasks(int vuid, int maxTaskCount) {
        return activityManager.getRunningTasks(vuid, maxTaskCount).getList();
    }

    @Override
    public final int getPendingIntentType(IBinder pendingIntent) {
        return activityManager.getPendingIntentType(pendingIntent);
    }

    @Override
    public final boolean sendBroadcastAsUser(int vuid, Intent intent) {
        return activityManager.sendBroadcastAsUser(vuid, intent);
    }

    @Override
    public final void checkPackageNotResponding(int vuid, String packageName) {
        activityManager.checkPackageNotResponding(vuid, packageName);
    }

    @Override
    public final void putSettingsProviderValue(int userId, int vuid, String key, String value) {
        activityManager.putSettingsProviderValue(userId, vuid, key, value);
    }

    @Override
    public final void deleteSettingsProviderValue(int userId, int vuid, String key) {
        activityManager.deleteSettingsProviderValue(userId, vuid, key);
    }

    @Override
    public final void reportFirstActivity(int vuid, int avuid, String componentName, String msg) {
        activityManager.reportFirstActivity(vuid, avuid, componentName, msg);
    }

    @Override
    public final List<JobInfo> getAllPendingJobs(int uid, String namespace) {
        return activityManager.getAllPendingJobs(uid, namespace);
    }

    @Override
    public final int proxyEnqueue(JobInfo job, JobWorkItem work) throws RemoteException {
        return activityManager.proxyEnqueue(job, work);
    }

    @Override
    public final void onActivityDestroy(IBinder token) {
        activityManager.onActivityDestroy(token);
    }

    @Override
    public final void reportActivityResume(ComponentName componentName) {
        DAActivityManager.getUICallBack().reportActivityResume(componentName);
    }

    @Override
    public final String getSettingsProviderValue(int userId, int vuid, String key) {
        return activityManager.getSettingsProviderValue(userId, vuid, key);
    }

    @Override
    public final List<ActivityManager.RunningServiceInfo> getRunningServices(int vuid, int maxNum) {
        return activityManager.getRunningServices(vuid, maxNum).getList();
    }

    @Override
    public final void notifyDownloadStarted(int avuid, long info, String componentName, String msg) {
        activityManager.notifyDownloadStarted(avuid, info, componentName, msg);
    }

    @Override
    public final void stopPhantomPackage(int vuid, String packageName) {
        activityManager.stopPhantomPackage(vuid, packageName);
    }

    @Override
    public final void notifyServiceStopForeground(int vuid, ComponentName className, boolean removeNotification) {
        activityManager.notifyServiceStopForeground(vuid, className, removeNotification);
    }

    @Override
    public final int getProcessVPid(int vuid, String componentName, String optionString, boolean getUidPid, String defaultVal) {
        return activityManager.getProcessVPid(vuid, componentName, optionString, getUidPid, defaultVal);
    }

    @Override
    public final String[] getPidPackages(int pid) {
        return activityManager.getPidPackages(pid);
    }

    @Override
    public final boolean currentOnTop(int vuid) {
        return activityManager.currentOnTop(vuid);
    }

    @Override
    public final boolean isLowMemoryMode() {
        return activityManager.isLowMemoryMode();
    }

    @Override
    public final void wakeupApps(boolean enable) {
        activityManager.wakeupApps(enable);
    }

    @Override
    public final Notification modifyNotification(String packageName, Notification origin) {
        return activityManager.modifyNotification(packageName, origin);
    }

    @Override
    public final DANotificationRecord getNotification(
            int vuid,
            String pkg,
            int id,
            String tag,
            Notification notification,
            ComponentName innerWidgetComponentName,
            IBinder credentialsCheckToken) {
        return activityManager.getNotification(vuid, pkg, id, tag, notification,
                innerWidgetComponentName, credentialsCheckToken);
    }

    @Override
    public final void setPendingIntentCache(IBinder target, String creator, int type) {
        activityManager.setPendingIntentCache(target, creator, type);
    }

    @Override
    public final void clearNotifications(int vuid, String namespace) {
        activityManager.clearNotifications(vuid, namespace);
    }

    @Override
    public final void enableAppProxy(int uid) {
        activityManager.enableAppProxy(uid);
    }

    @Override
    public final void disableAppProxy(int uid) {
        activityManager.disableAppProxy(uid);
    }

    @Override
    public final void setSystemMode(int i, int vuid) {
        activityManager.setSystemMode(i, vuid);
    }

    @Override
    public final void setGMSEnabled(boolean enable) {
        activityManager.setGMSEnabled(enable);
    }

    @Override
    public final boolean isGMSEnabled() {
        return activityManager.isGMSEnabled();
    }

    @Override
    public final ComponentName getForegroundApp(int vuid) {
        return activityManager.getForegroundApp(vuid);
    }

    @Override
    public final boolean hasRunningActivity(int vuid, String excepiton) {
        return activityManager.hasRunningActivity(vuid, excepiton);
    }
}
