package com.zenralix.doubleagent.service.statusbar;

import java.util.Collection;
import java.util.List;

/**
 * Told by DAStatusBarService of the notifications of virtual apps: those active when it registers,
 * then each posted and removed.
 */
public interface DANotificationListener {
    void onInitialize(List<DAStatusBarNotification> notifications);

    void onNotificationPosted(DAStatusBarNotification notification);

    void onNotificationRemoved(Collection<DAStatusBarNotification> notifications);
}
