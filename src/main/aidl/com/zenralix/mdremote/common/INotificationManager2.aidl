package com.zenralix.mdremote.common;

import com.zenralix.doubleagent.service.statusbar.DALockScreenStatusBarNotification;
import com.zenralix.mdremote.common.LockScreenNotificationListener;

interface INotificationManager2 {
    void setNotificationState(int pid, String action, int enabled);
    Map getNotificationState(int pid, boolean enable);
    List<DALockScreenStatusBarNotification> getLockScreenNotifications();
    void registerListener(LockScreenNotificationListener listener);
    void unregisterListener(LockScreenNotificationListener listener);
    void cancelNotification(String notificationId);
    void cancelAllNotifications(int pid);
}
