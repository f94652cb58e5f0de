/*
 * Tracks the notifications posted for each vuid in a map keyed by each notification's key string
 * and pushes additions and removals to registered listeners. Map changes are made while
 * synchronized on the map; removed items are gathered into a list, and listeners are called after
 * the lock is released. A new listener first receives a snapshot of every stored notification
 * through onInitialize. Posting a group summary takes its stored children out, and the cancel
 * methods differ only in which entries they match.
 */
package com.zenralix.doubleagent.service.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

public class DAStatusBarService {

    private Context mContext;
    /**
     * Guarded by its own monitor; the Locked helpers assume the caller already holds it.
     */
    private Map<String, DAStatusBarNotification> mNotifications;
    /**
     * Copy-on-write, so the notification loops iterate a snapshot while listeners register or
     * unregister.
     */
    private List<DANotificationListener> mListeners;

    private static DAStatusBarService _instance;

    public synchronized static DAStatusBarService getInstance(Context context) {
        if (_instance == null) {
            // The application context is stored, so the singleton does not keep a shorter-lived
            // context alive.
            _instance = new DAStatusBarService(context.getApplicationContext());
        }
        return _instance;
    }

    public DAStatusBarService(Context context) {
        mContext = context;
        mNotifications = new HashMap<>();
        mListeners = new CopyOnWriteArrayList<>();
    }

    public void notify(DAStatusBarNotification notification) {
        List<DAStatusBarNotification> removedOnPostNotification = null;
        synchronized (mNotifications) {
            mNotifications.put(notification.getKey(), notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // A summary removes its stored children from the map; they are announced as
                // removed before the summary is announced as posted.
                if (isNotificationGroup(notification)) {
                    removedOnPostNotification = getChildNotificationLocked(notification.getNotification().getGroup());
                } else if (isNotificationChild(notification)) {
                    DAStatusBarNotification parent = getNotificationGroupLocked(
                            notification.getNotification().getGroup());
                    // A child whose summary is already stored is kept in the map, but listeners
                    // hear nothing of it.
                    if (parent != null) {
                        return;
                    }
                }
            }
        }

        if (removedOnPostNotification != null) {
            notifyListenersForRemove(removedOnPostNotification);
        }
        notifyListenersForAdd(notification);
    }

    public void cancel(int vuid, String packageName, int id, String tag) {
        List<DAStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DAStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DAStatusBarNotification> element = iterator.next();
                DAStatusBarNotification notification = element.getValue();
                // All four key fields must match, and TextUtils.equals lets a null tag match only
                // a null tag.
                if (notification.getVUid() == vuid && TextUtils.equals(notification.getPackageName(), packageName)
                        && (notification.getId() == id && TextUtils.equals(notification.getTag(), tag))) {
                    removed.add(notification);
                    iterator.remove();
                }
            }
        }
        // Nothing is reported when no entry matched.
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
    }

    /**
     * Removes every entry of the vuid whatever its package; unlike the lock-screen service, no
     * system notification is cancelled here.
     */
    public void cancelAll(int vuid) {
        List<DAStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DAStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DAStatusBarNotification> element = iterator.next();
                DAStatusBarNotification notification = element.getValue();
                if (notification.getVUid() == vuid) {
                    removed.add(notification);
                    iterator.remove();
                }
            }
        }
        if (removed.size() > 0) {
            notifyListenersForRemove(removed);
        }
    }

    public void cancelAll(int vuid, String packageName) {
        List<DAStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DAStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DAStatusBarNotification> element = iterator.next();
                DAStatusBarNotification notification = element.getValue();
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
     * Only entries whose isClearable is true are removed and reported, so ongoing and no-clear
     * notifications stay.
     */
    public void clearAll() {
        List<DAStatusBarNotification> removed = new ArrayList<>();
        synchronized (mNotifications) {
            Iterator<Entry<String, DAStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, DAStatusBarNotification> element = iterator.next();
                DAStatusBarNotification notification = element.getValue();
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

    /**
     * Synchronized on the service, so the check, the add and the initial snapshot happen as one
     * step; onInitialize runs while that monitor is held, and a listener that is already
     * registered gets no second snapshot.
     */
    public synchronized void registerListener(DANotificationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            listener.onInitialize(getActiveNotifications());
        }
    }

    public void unregisterListener(DANotificationListener listener) {
        mListeners.remove(listener);
    }

    public List<DAStatusBarNotification> getActiveNotifications() {
        synchronized (mNotifications) {
            // A fresh list in HashMap order, which callers may keep or sort; sorting it with
            // compareTo puts the newest first.
            return new ArrayList<>(mNotifications.values());
        }
    }

    private void notifyListenersForAdd(DAStatusBarNotification notification) {
        // An exception thrown by one listener is printed and the remaining listeners are still
        // called.
        for (DANotificationListener listener : mListeners) {
            try {
                listener.onNotificationPosted(notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyListenersForRemove(Collection<DAStatusBarNotification> removedNotification) {
        for (DANotificationListener listener : mListeners) {
            try {
                listener.onNotificationRemoved(removedNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isNotificationChild(DAStatusBarNotification notification) {
        Notification rawNotification = notification.getNotification();
        // A notification without a group is neither child nor summary.
        return (rawNotification.getGroup() != null && (rawNotification.flags & Notification.FLAG_GROUP_SUMMARY) == 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isNotificationGroup(DAStatusBarNotification notification) {
        Notification rawNotification = notification.getNotification();
        return (rawNotification.getGroup() != null && (rawNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private List<DAStatusBarNotification> getChildNotificationLocked(String group) {
        List<DAStatusBarNotification> ret = new ArrayList<>();
        Iterator<Entry<String, DAStatusBarNotification>> iterator = mNotifications.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, DAStatusBarNotification> element = iterator.next();
            DAStatusBarNotification notification = element.getValue();
            if (TextUtils.equals(group, notification.getNotification().getGroup()) && isNotificationChild(notification)) {
                ret.add(notification);
                iterator.remove();
            }
        }
        return ret.size() == 0 ? null : ret;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private DAStatusBarNotification getNotificationGroupLocked(String group) {
        Iterator<DAStatusBarNotification> iterator = mNotifications.values().iterator();
        DAStatusBarNotification notification;
        while (iterator.hasNext()) {
            notification = iterator.next();
            if (TextUtils.equals(notification.getNotification().getGroup(), group) && isNotificationGroup(notification))
                return notification;
        }
        return null;
    }
}
