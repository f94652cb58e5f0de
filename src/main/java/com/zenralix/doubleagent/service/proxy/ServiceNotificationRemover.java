package com.zenralix.doubleagent.service.proxy;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps a service in the foreground without a notification to show, the way platforms before
 * Oreo allowed: the service goes foreground under NOTIFICATION_ID, then this service takes the
 * same id into the foreground and leaves it, which takes the notification away while the first
 * service stays foreground. It runs in the package of the service it serves (the 64-bit helper's
 * for vpids from 50 on). From Oreo on a foreground service must show a channel's notification,
 * so nothing is done there.
 */
public class ServiceNotificationRemover extends Service {
    private static final int NOTIFICATION_ID = 0x7f0a0001;

    /**
     * vpid is the calling stub process's (-1 for the engine's own keep-alive service).
     */
    public static void startHiddenForegroundService(Service service, int vpid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID, new Notification());
            service.startService(new Intent(service, ServiceNotificationRemover.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, new Notification());
            stopForeground(true);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
