/*
 * Wraps the notification-manager binder from ServiceLocator. It writes a per-package count for a
 * pid and reads the pid's package-to-count map, returning null when the read fails.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.INotificationManager2;

import java.util.Map;

public final class StatisticsClient {

    private static StatisticsClient instance;
    private INotificationManager2 service;

    private StatisticsClient(INotificationManager2 service) {
        this.service = service;
    }

    public static StatisticsClient getInstance(Context context) {
        if (instance == null) {
            INotificationManager2 service = ServiceLocator.getStatisticsService(context);
            if (service != null) {
                instance = new StatisticsClient(service);
            }
        }
        return instance;
    }

    public final void setCounter(int pid, String packageName, int count) {
        try {
            // count goes to setNotificationState as given; a failed write is only printed.
            service.setNotificationState(pid, packageName, count);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final Map<String, Integer> getCounters(int pid, boolean remove) {
        Map<String, Integer> result = null;
        try {
            // remove is passed through to getNotificationState unchanged.
            result = service.getNotificationState(pid, remove);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
