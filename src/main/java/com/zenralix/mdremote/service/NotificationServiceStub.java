/*
 * Binder service over the local notification manager that lets other processes read and set
 * per-pid notification state, list and cancel lock-screen notifications, and subscribe to them.
 * Every call except listener registration passes straight through. Registration wraps each remote
 * listener in a NotificationListenerCallback and keeps it in a static map keyed by the listener's
 * binder, which unregisterListener uses to recover the exact wrapper handed to the manager.
 */
package com.zenralix.mdremote.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.DANotificationManager;
import com.zenralix.doubleagent.service.statusbar.DALockScreenNotificationListener;
import com.zenralix.doubleagent.service.statusbar.DALockScreenStatusBarNotification;
import com.zenralix.mdremote.common.INotificationManager2;
import com.zenralix.mdremote.common.LockScreenNotificationListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NotificationServiceStub extends INotificationManager2.Stub {
    /**
     * Static and guarded by its own monitor, so the mapping is shared across stub instances and
     * concurrent binder threads.
     */
    private static HashMap<IBinder, DALockScreenNotificationListener> listeners = new HashMap<>();
    private DANotificationManager notificationManager;

    NotificationServiceStub(DANotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public final void setNotificationState(int pid, String action, int enabled) {
        this.notificationManager.setNotificationState(pid, action, enabled);
    }

    @Override
    public final Map<String, Integer> getNotificationState(int pid, boolean enable) {
        // The enable flag is passed to the manager unchanged, and the returned map of string keys
        // to integer values is whatever the manager builds.
        return this.notificationManager.getNotificationState(pid, enable);
    }

    @Override
    public final List<DALockScreenStatusBarNotification> getLockScreenNotifications() throws RemoteException {
        return this.notificationManager.getLockScreenActiveNotifications();
    }

    @Override
    public final void registerListener(LockScreenNotificationListener listener) throws RemoteException {
        NotificationListenerCallback callback = new NotificationListenerCallback(listener);
        this.notificationManager.registerLockScreenNotificationListener(callback);
        synchronized (listeners){
            listeners.put(listener.asBinder(),callback);
        }
    }

    @Override
    public final void unregisterListener(LockScreenNotificationListener listener) throws RemoteException {
        synchronized (listeners){
            DALockScreenNotificationListener lockScreenNotificationListener = listeners.remove(listener.asBinder());
            // A listener that was never registered, or was already removed, finds no entry and
            // leaves the manager untouched.
            if(lockScreenNotificationListener != null){
                this.notificationManager.unregisterLockScreenNotificationListener(lockScreenNotificationListener);
            }
        }
    }

    @Override
    public final void cancelNotification(String notificationId) throws RemoteException {
        this.notificationManager.cancelLockScreenNotification(notificationId);
    }

    @Override
    public final void cancelAllNotifications(int pid) throws RemoteException {
        this.notificationManager.cancelLockScreenAllNotifications(pid);
    }
}
