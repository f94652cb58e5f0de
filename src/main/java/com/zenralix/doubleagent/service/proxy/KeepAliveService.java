/*
 * Keeps the process running: on creation it puts itself in the foreground through
 * ServiceNotificationRemover and, if DAActivityManager isn't initialized yet, builds it on a new
 * thread so that onCreate doesn't block.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenralix.doubleagent.service.DAActivityManager;

public class KeepAliveService extends Service {

    public KeepAliveService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        ServiceNotificationRemover.startHiddenForegroundService(this, -1);

        if (!DAActivityManager.initialized()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DAActivityManager.getInstance(getApplicationContext());
                }
            }).start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
