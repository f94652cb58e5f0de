/*
 * Keeps per-virtual-user notification bookkeeping: each app notification, keyed by user, package,
 * id and tag, maps to a record holding the id and tag it was actually posted under, plus the last
 * Notification. Posting goes through handleNotify. It creates the record, tracks
 * foreground-service ownership in mForegroundServices keyed by record id, and forwards the
 * notification to one of two places chosen once by Configuration.MANAGE_NOTIFICATIONS: the managed
 * status bar service, or the platform NotificationManager together with the lock-screen service.
 * The cancel, stop-foreground and process-death paths consult both structures, each guarded by its
 * own monitor, and keep them in step.
 */
package com.zenralix.doubleagent.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.statusbar.DALockScreenNotificationListener;
import com.zenralix.doubleagent.service.statusbar.DALockScreenStatusBarNotification;
import com.zenralix.doubleagent.service.statusbar.DALockScreenStatusBarService;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DANotificationManager {
    /**
     * Notification states stored per package by setNotificationState; in this class only
     * STATE_DISABLED leads to action, a forced cancel of all the package's notifications.
     */
    public static final int STATE_ENABLED = 0;
    public static final int STATE_NODISTRUB = 1;
    public static final int STATE_DISABLED = 2;

    private NotificationManager mNM;
    private DAStatusBarService mBarService;
    private DALockScreenStatusBarService mLockScreenBarService;
    /**
     * Maps the app-side key (vuid, pkg, id, tag) to the record that was actually posted; all
     * access synchronizes on the map itself.
     */
    private Map<DANotificationKey, DANotificationRecord> mNotifications;
    /**
     * Record id of a notification owned by a foreground service, mapped to the services and
     * process tokens that posted it; a key present here protects that notification from ordinary
     * cancels.
     */
    private SparseArray<ArrayList<ServiceForegroundKey>> mForegroundServices;
    /**
     * Source of ids for untagged notifications; it is pre-incremented, so the first id handed out
     * is 1, and it is only touched inside the mNotifications lock.
     */
    private int nextNotification;
    private DAActivityManager mActivityManager;
    private Context mContext;

    public DANotificationManager(DAActivityManager activityManager) {
        mActivityManager = activityManager;
        mContext = mActivityManager.getContext();
        mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one of mBarService or mLockScreenBarService is created and the other stays null, so
        // every later branch on MANAGE_NOTIFICATIONS must use the matching one.
        if (Configuration.MANAGE_NOTIFICATIONS) {
            mBarService = DAStatusBarService.getInstance(mContext);
        } else {
            mLockScreenBarService = DALockScreenStatusBarService.getInstance(mContext);
        }
        mNotifications = new HashMap<>();
        mForegroundServices = new SparseArray<>();
        nextNotification = 0;
    }

    /**
     * The state is stored first; disabling then force-cancels everything of the package in that
     * user, foreground-service notifications included.
     */
    public void setNotificationState(int vuid, String packageName, int state) {
        mActivityManager.getPackageManager().setNotificationState(vuid, packageName, state);
        if (state == STATE_DISABLED) {
            handleCancelAll(vuid, packageName, true);
        }
    }

    /**
     * Builds a package-to-state map for the user, skipping phantom packages and, unless isTalkback
     * is set, packages in WhiteLists.GMS_BG_PKG_LIST.
     */
    public Map<String, Integer> getNotificationState(int vuid, boolean isTalkback) {
        Map<String, Integer> result = new HashMap<>();
        final Map<String, DAPackage> userPackages = mActivityManager.getPackageManager().getUserPackages(vuid);
        for (Map.Entry<String, DAPackage> entry : userPackages.entrySet()) {
            if (mActivityManager.getPackageManager().isPhantomPackage(entry.getKey())) {
                continue;
            }
            if(!isTalkback && WhiteLists.GMS_BG_PKG_LIST.contains(entry.getKey())) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue().notificationState);
        }
        return result;
    }

    /**
     * Reverse lookup from a posted id and tag back to the app's key: it scans every record
     * linearly, then checks the key's package, and returns a new record holding the app's original
     * id and tag with no Notification, or null when nothing matches.
     */
    public DANotificationRecord getRealNotificationInfo(int id, String tag, String pkg) {
        synchronized (mNotifications) {
            if (mNotifications == null || mNotifications.size() <= 0) {
                return null;
            }

            for (Map.Entry<DANotificationKey, DANotificationRecord> entry : mNotifications.entrySet()) {
                if (entry.getValue().id != id || !TextUtils.equals(entry.getValue().tag, tag)) continue;
                // Example: an untagged app notification with id 5 that was posted as id 3 matches
                // a call with id 3 and a null tag, and yields a record with id 5.
                if (TextUtils.equals(entry.getKey().pkg, pkg)) return new DANotificationRecord(entry.getKey().id, entry.getKey().tag);
            }
        }

        return null;
    }

    public DANotificationRecord handleNotify(int vuid, String pkg, int id, String tag, Notification notification, ComponentName component, IBinder token) {
        // The key includes vuid, so the same package, id and tag in two virtual users are tracked
        // as separate notifications.
        DANotificationKey key = new DANotificationKey(vuid, pkg, id, tag);
        DANotificationRecord record;
        synchronized (mNotifications) {
            record = mNotifications.get(key);

            // A repeat notify with the same key reuses the existing record, so the posted id and
            // tag stay stable across updates of one notification.
            if (record == null) {                               // no record for this key yet
                int rid = id;
                String rtag = tag;
                // Untagged notifications get a process-wide id from the counter; for example, two
                // apps each posting id 1 without a tag become ids 1 and 2, so they do not collide
                // in the shared NotificationManager.
                if (tag == null) {                         // untagged notifications get a fresh id
                    rid = ++nextNotification;
                    rtag = tag;
                } else {
                    // Tagged notifications keep the app's id but get the composite tag from
                    // getTag.
                    rtag = getTag(pkg, tag, id);
                }
                record = new DANotificationRecord(rid, rtag);
                mNotifications.put(key, record);
            }
        }

        // A null notification only makes sure a record exists; nothing is posted or tracked as
        // foreground.
        if (notification != null) {
            // Without a component, the notification only joins a foreground group that already
            // exists for this record id; it never creates one.
            if (component == null) {                                                  // Not Foreground
                synchronized (mForegroundServices) {
                    int index = mForegroundServices.indexOfKey(record.id);
                    if (index >= 0) {    // already a foreground notification
                        mForegroundServices.valueAt(index).add(new ServiceForegroundKey(vuid, component, token));
                    }
                }
            } else {
                // With a component, the record id becomes a foreground group: it is created with a
                // one-element list on the first call, and later calls append to it.
                synchronized (mForegroundServices) {
                    int index = mForegroundServices.indexOfKey(record.id);
                    if (index >= 0) {    // already a foreground notification
                        mForegroundServices.valueAt(index).add(new ServiceForegroundKey(vuid, component, token));
                    } else {
                        ArrayList<ServiceForegroundKey> componentList = new ArrayList<>();
                        componentList.add(new ServiceForegroundKey(vuid, component, token));
                        synchronized (mForegroundServices) {
                            mForegroundServices.put(record.id, componentList);
                        }
                    }
                }
            }

            // Foreground notifications are flagged as foreground and ongoing, and lose
            // auto-cancel, so tapping them does not dismiss them.
            if (component != null) {                                               // Foreground
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }

            try {
                // In managed mode the notification is posted through the status bar service under
                // the app's id and tag. Otherwise only foreground notifications reach
                // NotificationManager, under the record id, and every non-null notification is
                // handed to the lock-screen service.
                if (Configuration.MANAGE_NOTIFICATIONS) {
                    DAStatusBarNotification statusBarNotification = new DAStatusBarNotification(this,
                            mContext, vuid, pkg, id, tag, notification);
                    mBarService.notify(statusBarNotification);
                } else if (component != null) {
                    // For the direct platform post the foreground flag is cleared again, while the
                    // ongoing flag stays set.
                    notification.flags &= ~Notification.FLAG_FOREGROUND_SERVICE;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                    mNM.notify(record.id, notification);
                }
                // Stored so that handleResumeAll can repost it; this is reached only if the
                // managed or platform post did not throw.
                record.notification = notification;
                if (!Configuration.MANAGE_NOTIFICATIONS) {
                    DALockScreenStatusBarNotification lockScreenNotification = new DALockScreenStatusBarNotification(mContext,
                            vuid, pkg, record.id, record.tag, notification);
                    mLockScreenBarService.notify(lockScreenNotification);
                }
            } catch (Exception E) {
                E.printStackTrace();
            }
        }

        return record;
    }

    /**
     * Returns the removed record, or null in two cases: no record exists, or the notification
     * belongs to a foreground group. In the second case both maps are left unchanged.
     */
    public DANotificationRecord handleCancel(int vuid, String pkg, int id, String tag) {
        DANotificationKey key = new DANotificationKey(vuid, pkg, id, tag);
        DANotificationRecord record;
        synchronized (mNotifications) {
            record = mNotifications.get(key);
        }

        if (record != null) {
            boolean isAppForegroundNotification = false;
            // Only untagged notifications are checked against the foreground groups; a tagged one
            // is cancelled even if its id is a group key.
            if (tag == null) {
                synchronized (mForegroundServices) {
                    if (mForegroundServices.indexOfKey(record.id) >= 0) {
                        isAppForegroundNotification = true;
                    }
                }
            }

            if (isAppForegroundNotification) {                   // Foreground service are not supposed to be canceled
                record = null;
            } else {
                synchronized (mNotifications) {
                    mNotifications.remove(key);
                }
                // Managed mode cancels by the app's id and tag; lock-screen mode cancels by the
                // posted record id and tag.
                if (Configuration.MANAGE_NOTIFICATIONS) {
                    mBarService.cancel(vuid, pkg, id, tag);
                } else {
                    mLockScreenBarService.cancel(vuid, pkg, record.id, record.tag);
                }
            }
        }

        return record;
    }

    /**
     * forceCancel also removes foreground groups and their notifications; the user path leaves
     * foreground notifications and their records in place.
     */
    public void handleCancelAll(int vuid, String pkg, boolean forceCancel) {
        if (forceCancel) {
            handleForceCancelAll(vuid, pkg);
        } else {
            handleCancelAllFromUser(vuid, pkg);
        }
    }

    /**
     * Hides all of a user's notifications but keeps every record and its Notification, so
     * handleResumeAll can repost them later.
     */
    private void handleCancelAllNotRemove(int vuid) {
        synchronized (mNotifications) {
            for (Map.Entry<DANotificationKey, DANotificationRecord> entry : mNotifications.entrySet()) {
                DANotificationKey key = entry.getKey();
                DANotificationRecord record = entry.getValue();
                if (vuid == key.uid) {
                    if (Configuration.MANAGE_NOTIFICATIONS) {
                        mBarService.cancel(vuid, key.pkg, key.id, key.tag);
                    } else {
                        mNM.cancel(record.tag, record.id);
                        mLockScreenBarService.cancel(vuid, key.pkg, record.id, record.tag);
                    }
                }
            }
        }
    }

    /**
     * fromDaemon only hides notifications and keeps the records; otherwise each of the user's
     * packages gets a non-forced cancel, which also drops records.
     */
    public void handleClearAll(int vuid, boolean fromDaemon) {
        if (fromDaemon) {
            handleCancelAllNotRemove(vuid);
        } else {
            Map<String, DAPackage> packageMap = mActivityManager.getPackageManager().getUserPackages(vuid);
            for (DAPackage daPackage : packageMap.values()) {
                handleCancelAll(vuid, daPackage.packageName, false);
            }
        }
    }

    /**
     * Reposts every stored Notification for the user, choosing the managed or lock-screen route as
     * handleNotify does; records without a Notification are skipped, and a NameNotFoundException
     * only ends that one entry.
     */
    public void handleResumeAll(int vuid) {
        synchronized (mNotifications) {
            for (Map.Entry<DANotificationKey, DANotificationRecord> entry : mNotifications.entrySet()) {
                DANotificationKey key = entry.getKey();
                DANotificationRecord record = entry.getValue();
                if (vuid == key.uid && record.notification != null) {
                    try {
                        if (Configuration.MANAGE_NOTIFICATIONS) {
                            DAStatusBarNotification statusBarNotification = new DAStatusBarNotification(this,
                                    mContext, vuid, key.pkg, key.id, key.tag, record.notification);
                            mBarService.notify(statusBarNotification);
                        } else {
                            mNM.notify(record.tag, record.id, record.notification);
                            DALockScreenStatusBarNotification lockScreenNotification = new DALockScreenStatusBarNotification(mContext,
                                    vuid, key.pkg, record.id, record.tag, record.notification);
                            mLockScreenBarService.notify(lockScreenNotification);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Drops each foreground group holding a service of pkg under vuid, then removes all of that
     * package's records in the user, and finally asks the active bar service to cancel the whole
     * package.
     */
    private void handleForceCancelAll(int vuid, String pkg) {
        synchronized (mForegroundServices) {
            for (int i = 0; i < mForegroundServices.size(); ++i) {
                ArrayList<ServiceForegroundKey> foregroundKeyList = mForegroundServices.valueAt(i);
                if (null != foregroundKeyList && foregroundKeyList.size() > 0) {
                    for (ServiceForegroundKey foregroundKey : foregroundKeyList) {
                        if (foregroundKey.vuid == vuid && foregroundKey.service != null) {
                            if (TextUtils.equals(pkg, foregroundKey.service.getPackageName())) {
                                // removeAt shifts the later entries down, so i is decremented to
                                // revisit the same index; break leaves the list that was just
                                // removed.
                                mForegroundServices.removeAt(i--);
                                break;
                            }
                        }
                    }
                }
            }
        }

        synchronized (mNotifications) {
            Iterator<Map.Entry<DANotificationKey, DANotificationRecord>> iterator;
            iterator = mNotifications.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<DANotificationKey, DANotificationRecord> entry = iterator.next();
                DANotificationKey key = entry.getKey();
                DANotificationRecord record = entry.getValue();
                if (vuid == key.uid && TextUtils.equals(pkg, key.pkg)) {
                    // Only lock-screen mode posts to NotificationManager directly, so only that
                    // mode cancels there.
                    if (!Configuration.MANAGE_NOTIFICATIONS) {
                        mNM.cancel(record.tag, record.id);
                    }
                    iterator.remove();
                }
            }
        }

        if (Configuration.MANAGE_NOTIFICATIONS) {
            mBarService.cancelAll(vuid, pkg);
        } else {
            mLockScreenBarService.cancelAll(vuid, pkg);
        }
    }

    /**
     * Takes a snapshot of the foreground record ids first; notifications whose record id is in the
     * snapshot survive a user clear-all, and so do their records.
     */
    private void handleCancelAllFromUser(int vuid, String pkg) {
        Set<Integer> foregroungSet = new HashSet<>();
        synchronized (mForegroundServices) {
            for (int i = 0; i < mForegroundServices.size(); ++i) {
                foregroungSet.add(mForegroundServices.keyAt(i));
            }
        }

        synchronized (mNotifications) {
            Iterator<Map.Entry<DANotificationKey, DANotificationRecord>> iterator;
            iterator = mNotifications.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<DANotificationKey, DANotificationRecord> entry = iterator.next();
                DANotificationKey key = entry.getKey();
                DANotificationRecord record = entry.getValue();
                if (vuid == key.uid && TextUtils.equals(pkg, key.pkg) && !foregroungSet.contains(record.id)) {
                    if (Configuration.MANAGE_NOTIFICATIONS) {
                        mBarService.cancel(vuid, pkg, key.id, key.tag);
                    } else {
                        mNM.cancel(record.tag, record.id);
                        mLockScreenBarService.cancel(vuid, pkg, record.id, record.tag);
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Identifies one service that holds a foreground notification. Equality and hashing use only
     * vuid and service, while the token is kept so onProcessDead can match it by identity.
     */
    static class ServiceForegroundKey {
        public int vuid;
        public ComponentName service;
        public IBinder token;

        public ServiceForegroundKey(int vuid, ComponentName service) {
            this.vuid = vuid;
            this.service = service;
        }

        public ServiceForegroundKey(int vuid, ComponentName service, IBinder token) {
            this.vuid = vuid;
            this.service = service;
            this.token = token;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;

            ServiceForegroundKey that = (ServiceForegroundKey) o;
            return vuid == that.vuid && service.equals(that.service);
        }

        @Override
        public int hashCode() {
            int result = vuid;
            result = 31 * result + service.hashCode();
            return result;
        }
    }

    /**
     * Finds the first foreground group that contains serviceName under vuid, then the first record
     * with that group id. Only when removeNotification is set and such a record exists does it
     * cancel the notification and drop both the record and the group.
     */
    public void notifyServiceStopForeground(int vuid, ComponentName serviceName, boolean removeNotification) {
        int groupId = -1;
        int macroGroupId = -1;
        synchronized (mForegroundServices) {
            for (int i = 0; i < mForegroundServices.size(); ++i) {
                List<ServiceForegroundKey> foregroundKeyList = mForegroundServices.valueAt(i);
                for (ServiceForegroundKey foregroundKey : foregroundKeyList) {
                    if (foregroundKey.vuid == vuid && foregroundKey.service != null) {
                        if (foregroundKey.service.equals(serviceName)) {
                            // macroGroupId is the index into the SparseArray, and groupId is the
                            // record id stored as that entry's key.
                            macroGroupId = i;
                            break;
                        }
                    }
                }
                if (macroGroupId >= 0) {
                    groupId = mForegroundServices.keyAt(macroGroupId);
                    break;
                }
            }
        }

        // A service that belongs to no foreground group is ignored.
        if (macroGroupId < 0) {
            return;
        }

        DANotificationKey noticeKey = null;
        synchronized (mNotifications) {
            Iterator<Map.Entry<DANotificationKey, DANotificationRecord>> iterator = mNotifications.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<DANotificationKey, DANotificationRecord> next = iterator.next();
                DANotificationRecord value = next.getValue();
                if (value.id == groupId) {
                    noticeKey = next.getKey();
                    break;
                }
            }
        }

        if (noticeKey != null && removeNotification) {
            if (Configuration.MANAGE_NOTIFICATIONS) {
                // Managed mode cancels by the app's original id with a null tag; lock-screen mode
                // cancels by the posted group id.
                mBarService.cancel(vuid, serviceName.getPackageName(), noticeKey.id, null);
            } else {
                mNM.cancel(groupId);
                mLockScreenBarService.cancel(vuid, serviceName.getPackageName(), groupId, null);
            }
            synchronized (mNotifications) {
                mNotifications.remove(noticeKey);
            }
            synchronized (mForegroundServices) {
                mForegroundServices.remove(groupId);
            }
        }
    }

    /**
     * Receives the binder token of a dead process, drops every foreground group holding that token
     * (compared by reference), then cancels and removes the records whose id belonged to those
     * groups, stopping once every such id is used up.
     */
    public void onProcessDead(IBinder token) {
        Set<Integer> deadFroundIds = new HashSet<>();
        synchronized (mForegroundServices) {
            for (int i = 0; i < mForegroundServices.size(); ++i) {
                ArrayList<ServiceForegroundKey> foregroundKeyList = mForegroundServices.valueAt(i);
                if (null != foregroundKeyList && foregroundKeyList.size() > 0) {
                    for (ServiceForegroundKey foregroundKey : foregroundKeyList) {
                        if (foregroundKey.token == token) {
                            deadFroundIds.add(mForegroundServices.keyAt(i));
                            // The same index adjustment as in handleForceCancelAll keeps the loop
                            // from skipping the entry that moves into slot i.
                            mForegroundServices.removeAt(i--);
                            break;
                        }
                    }
                }
            }
        }

        synchronized (mNotifications) {
            Iterator<Map.Entry<DANotificationKey, DANotificationRecord>> iterator;
            iterator = mNotifications.entrySet().iterator();

            while (iterator.hasNext() && deadFroundIds.size() != 0) {
                Map.Entry<DANotificationKey, DANotificationRecord> entry = iterator.next();
                DANotificationKey key = entry.getKey();
                DANotificationRecord record = entry.getValue();
                // remove returns true only on the first match, so each dead id cancels at most one
                // record even if several records share that id.
                if (deadFroundIds.remove(record.id)) {
                    if (Configuration.MANAGE_NOTIFICATIONS) {
                        mBarService.cancel(key.uid, key.pkg, key.id, key.tag);
                    } else {
                        mNM.cancel(record.tag, record.id);
                        mLockScreenBarService.cancel(key.uid, key.pkg, record.id, record.tag);
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Joins the current vuid, package, app tag and id with underscores, so vuid 0, package "a.b",
     * tag "t" and id 7 give "0_a.b_t_7". The vuid comes from DAClient.getVUid(), not from the
     * caller.
     */
    private static String getTag(String pkg, String tag, int id) {
        return String.format("%d_%s_%s_%d", DAClient.getVUid(), pkg, tag, id);
    }

    /**
     * These lock-screen helpers call mLockScreenBarService directly, which exists only when
     * MANAGE_NOTIFICATIONS is false.
     */
    public List<DALockScreenStatusBarNotification> getLockScreenActiveNotifications() {
        return mLockScreenBarService.getActiveNotifications();
    }

    public void registerLockScreenNotificationListener(DALockScreenNotificationListener listener) {
        mLockScreenBarService.registerListener(listener);
    }

    public void unregisterLockScreenNotificationListener(DALockScreenNotificationListener listener) {
        mLockScreenBarService.unregisterListener(listener);
    }

    /**
     * The lock-screen service cancels the package's notifications through mNM; then, for each
     * notification it returns, the first record whose posted id and tag match is dropped. A null
     * package or an empty result does nothing.
     */
    public void cancelLockScreenNotification(String pkg) {
        if (pkg == null) {
            return;
        }

        List<DALockScreenStatusBarNotification> notificationList = mLockScreenBarService.cancelNotification(pkg,
                mNM);
        if (notificationList == null || notificationList.size() <= 0) {
            return;
        }

        synchronized (mNotifications) {
            for (int i = 0; i < notificationList.size(); ++i) {
                Iterator<Map.Entry<DANotificationKey, DANotificationRecord>> iterator;
                iterator = mNotifications.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<DANotificationKey, DANotificationRecord> next = iterator.next();
                    DANotificationRecord value = next.getValue();
                    if (notificationList.get(i).getId() == value.id && TextUtils.equals(value.tag, notificationList.get(i).getTag())) {
                        iterator.remove();
                        // At most one record is removed for each returned notification, and a
                        // fresh iterator is made for the next one.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Behaves like a non-forced handleClearAll: each of the user's packages is cleared, and
     * foreground notifications are kept.
     */
    public void cancelLockScreenAllNotifications(int vuid) {
        Map<String, DAPackage> packageMap = mActivityManager.getPackageManager().getUserPackages(vuid);
        for (DAPackage daPackage : packageMap.values()) {
            handleCancelAll(vuid, daPackage.packageName, false);
        }
    }

    /**
     * Unlike handleCancel, the record is removed only when the cancel reports success. In managed
     * mode success stays false, so the record is kept even though the bar service is told to
     * cancel. The record is returned either way unless it is foreground.
     */
    public DANotificationRecord handleSystemCancel(int vuid, String pkg, int id, String tag) {
        DANotificationKey key = new DANotificationKey(vuid, pkg, id, tag);
        DANotificationRecord record;
        synchronized (mNotifications) {
            record = mNotifications.get(key);
        }

        if (null != record) {
            boolean isAppForegroundNotification = false;
            if (tag == null) {
                synchronized (mForegroundServices) {
                    isAppForegroundNotification = mForegroundServices.indexOfKey(record.id) >= 0;
                }
            }

            if (isAppForegroundNotification) {
                record = null;
            } else {
                boolean success = false;
                if (Configuration.MANAGE_NOTIFICATIONS) {
                    mBarService.cancel(vuid, pkg, id, tag);
                } else {
                    success = mLockScreenBarService.systemCancel(vuid, pkg, record.id, record.tag);
                }

                if (success) {
                    synchronized (mNotifications) {
                        mNotifications.remove(key);
                    }
                }
            }
        }

        return record;
    }
}
