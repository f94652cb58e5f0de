/*
 * Keeps the lock-screen copy of posted notifications in a map keyed by each notification's key
 * string and tells registered listeners about additions and removals. Every change to the map
 * happens inside a block synchronized on the map; removed items are gathered into a list, and
 * listeners are called only after the lock is released. Posting a group summary takes its stored
 * children out first. The cancel variants differ only in which entries they match and whether they
 * also cancel the system notification through a NotificationManager.
 */
package com.zenralix.doubleagent.service.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

public class DALockScreenStatusBarService {

    private Context mContext;
    /**
     * Guarded by its own monitor; the methods whose names end in Locked read or change it and
     * expect the caller to hold that monitor already.
     */
    private Map<String, DALockScreenStatusBarNotification> mNotifications;
    /**
     * A copy-on-write list, so the notify loops can iterate without any lock while listeners are
     * added or removed on another thread.
     */
    private List<DALockScreenNotificationListener> mListeners;

    private static DALockScreenStatusBarService _instance;

    /**
     * Stores the application context, so the shared instance does not keep an Activity or other
     * short-lived context alive.
     */
    public synchronized static DALockScreenStatusBarService getInstance(Context context) {
        if (_instance == null) {
            _instance = new DALockScreenStatusBarService(context.getApplicationContext());
        }
        return _instance;
    }

    public DALockScreenStatusBarService(Context context) {
        mContext = context;
        mNotifications = new HashMap<>();
        mListeners = new CopyOnWriteArrayList<>();
    }

    public void notify(DALockScreenStatusBarNotification notification) {
        List<DALockScreenStatusBarNotification> removedOnPostNotification = null;
        synchronized (mNotifications) {
            // A notification with the same key replaces the stored one, so reposting the same
            // vuid, package, id and tag updates the entry rather than adding a second one.
            mNotifications.put(notification.getKey(), notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // A summary takes over its group: its children are taken out of the map here and
                // are announced as removed before the summary is announced as posted.
                if (isNotificationGroup(notification)) {
                    removedOnPostNotification = getChildNotificationLocked(notification.getNotification().getGroup());
                } else if (isNotificationChild(notification)) {
                    DALockScreenStatusBarNotification parent = getNotificationGroupLocked(
                            notification.getNotification().getGroup());
                    // A child whose group summary is already stored stays in the map, but no
                    // listener is told it was posted.
                    if (parent != null) {
                        return ;
                    }
                }
            }
        }

        // Removals are reported before the add, so listeners see the children leave before the
        // summary arrives.
        if (removedOnPostNotification != null) {
            notifyListenersForRemove(removedOnPostNotification);
        }
        notifyListenersForAdd(notification);
    }

    public void cancel(int vuid, String packageName, int id, String tag) {
        List<DALockScreenStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
                DALockScreenStatusBarNotification notification = element.getValue();
                // Matches all four fields that make up the key; TextUtils.equals treats two nulls
                // as equal, so a null tag matches only a null tag.
                if (notification.getVUid() == vuid && TextUtils.equals(notification.getPackageName(), packageName)
                        && (notification.getId() == id && TextUtils.equals(notification.getTag(), tag))) {
                    removed.add(notification);
                    iterator.remove();
                }
            }
        }
        // Listeners are called only when something was removed, so cancelling an unknown
        // notification is silent.
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
    }

    /**
     * 系统取消通知后，移除其中可自动取消的锁屏通知。
     */
    public boolean systemCancel(int vuid, String packageName, int id, String tag) {
        boolean ret = false;
        List<DALockScreenStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
                DALockScreenStatusBarNotification notification = element.getValue();
                if (notification.getVUid() == vuid && TextUtils.equals(notification.getPackageName(), packageName)
                        && (notification.getId() == id && TextUtils.equals(notification.getTag(), tag))
                        && notification.isAutoCancel()) {
                    removed.add(notification);
                    iterator.remove();
                }
            }
        }
        // Returns true only when at least one matching entry had the auto-cancel flag; a match
        // without that flag stays stored and the result is false.
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
            ret = true;
        }
        return ret;
    }

    /**
     * Removes the entry whose key equals the given string and returns it in a list, which is empty
     * when no key matched.
     */
    public List<DALockScreenStatusBarNotification> cancelNotification(String key, NotificationManager nm) {
        List<DALockScreenStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
                DALockScreenStatusBarNotification notification = element.getValue();
                if (TextUtils.equals(notification.getKey(), key)) {
                    removed.add(notification);
                    // The matching system notification is cancelled through nm by id alone,
                    // without the tag, while the map lock is still held.
                    iterator.remove();
                    // cancel system notification
                    nm.cancel(notification.getId());
                }
            }
        }

        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
        return removed;
    }

    /**
     * Drops every stored entry of one vuid across all of its packages and cancels each one's
     * system notification by id through nm.
     */
    public void cancelAllNotification(int vuid, NotificationManager nm) {
        List<DALockScreenStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
                DALockScreenStatusBarNotification notification = element.getValue();
                if (notification.getVUid() == vuid) {
                    removed.add(notification);
                    iterator.remove();
                    nm.cancel(notification.getId());
                }
            }
        }
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
    }

    /**
     * Narrows removal to one package of the vuid, and unlike cancelAllNotification it leaves
     * system notifications untouched.
     */
    public void cancelAll(int vuid, String packageName) {
        List<DALockScreenStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
                DALockScreenStatusBarNotification notification = element.getValue();
                if (notification.getVUid() == vuid && TextUtils.equals(notification.getPackageName(), packageName)) {
                    removed.add(notification);
                    iterator.remove();
                }
            }
        }
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
    }

    /**
     * Removes only entries whose isClearable is true, so ongoing and no-clear notifications
     * survive whatever their vuid or package.
     */
    public void clearAll() {
        List<DALockScreenStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
                DALockScreenStatusBarNotification notification = element.getValue();
                if (notification.isClearable()) {
                    removed.add(notification);
                    iterator.remove();
                }
            }
        }
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
    }

    public void registerListener(DALockScreenNotificationListener listener) {
        // The lock makes the contains check and the add one step, so two threads registering the
        // same listener cannot both add it.
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(DALockScreenNotificationListener listener) {
        mListeners.remove(listener);
    }

    public List<DALockScreenStatusBarNotification> getActiveNotifications() {
        synchronized (mNotifications) {
            // Returns a new list that callers can iterate without the lock; its order follows the
            // HashMap, not the posting order.
            return new ArrayList<>(mNotifications.values());
        }
    }

    private void notifyListenersForAdd(DALockScreenStatusBarNotification notification) {
        for (DALockScreenNotificationListener listener : mListeners) {
            // An exception from one listener is printed and the loop moves on, so a failing
            // listener does not keep the others from being told.
            try {
                listener.onNotificationPosted(notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyListenersForRemove(List<DALockScreenStatusBarNotification> removedNotification) {
        for (DALockScreenNotificationListener listener : mListeners) {
            try {
                listener.onNotificationRemoved(removedNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isNotificationChild(DALockScreenStatusBarNotification notification) {
        Notification rawNotification = notification.getNotification();
        // A child has a group name and lacks the summary flag; a notification with no group is
        // neither child nor summary.
        return (rawNotification.getGroup() != null && (rawNotification.flags & Notification.FLAG_GROUP_SUMMARY) == 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isNotificationGroup(DALockScreenStatusBarNotification notification) {
        Notification rawNotification = notification.getNotification();
        return (rawNotification.getGroup() != null && (rawNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private List<DALockScreenStatusBarNotification> getChildNotificationLocked(String group) {
        List<DALockScreenStatusBarNotification> ret = new ArrayList<>();
        Iterator<Entry<String, DALockScreenStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, DALockScreenStatusBarNotification> element = iterator.next();
            DALockScreenStatusBarNotification notification = element.getValue();
            if (TextUtils.equals(group, notification.getNotification().getGroup()) && isNotificationChild(notification)) {
                ret.add(notification);
                iterator.remove();
            }
        }
        return ret.size() == 0 ? null : ret;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private DALockScreenStatusBarNotification getNotificationGroupLocked(String group) {
        Iterator<DALockScreenStatusBarNotification> iterator = mNotifications.values().iterator();
        DALockScreenStatusBarNotification notification;
        while (iterator.hasNext()) {
            notification = iterator.next();
            if (TextUtils.equals(notification.getNotification().getGroup(), group) && isNotificationGroup(notification))
                return notification;
        }
        return null;
    }
}
