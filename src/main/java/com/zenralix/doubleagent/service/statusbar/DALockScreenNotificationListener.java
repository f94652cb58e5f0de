package com.zenralix.doubleagent.service.statusbar;

import java.util.List;

/**
 * Told by DALockScreenStatusBarService of the notifications of virtual apps that are posted and
 * removed.
 */
public interface DALockScreenNotificationListener {
    void onNotificationPosted(DALockScreenStatusBarNotification notification);

    void onNotificationRemoved(List<DALockScreenStatusBarNotification> notifications);
}
