/*
 * Wraps a remote LockScreenNotificationListener as a local lock-screen notification listener, so
 * the local manager can deliver notifications to it across binder.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.statusbar.DALockScreenNotificationListener;
import com.zenralix.doubleagent.service.statusbar.DALockScreenStatusBarNotification;
import com.zenralix.mdremote.common.LockScreenNotificationListener;

import java.util.List;

final class NotificationListenerCallback implements DALockScreenNotificationListener {

    private LockScreenNotificationListener callback;

    NotificationListenerCallback(LockScreenNotificationListener callback) {
        this.callback = callback;
    }


    @Override
    public final void onNotificationPosted(DALockScreenStatusBarNotification paramDAStatusBarNotification) {
        try {
            // A single notification is sent as is, and a RemoteException is logged and dropped.
            this.callback.onNotificationPosted(paramDAStatusBarNotification);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onNotificationRemoved(List<DALockScreenStatusBarNotification> paramListOfDAStatusBarNotification) {
        try {
            // The whole list the manager supplies is sent to the remote listener in one call
            // through its onNotificationsPosted method.
            this.callback.onNotificationsPosted(paramListOfDAStatusBarNotification);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
