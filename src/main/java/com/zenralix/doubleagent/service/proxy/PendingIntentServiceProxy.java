/*
 * Service side of the proxying. Each start command decodes the wrapped intent, applies the same
 * fromGMS and fromAlarm checks as the other proxies, and starts the base service through
 * DAActivityManager under the decoded uid.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;

public class PendingIntentServiceProxy extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; only start commands are handled.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DAActivityManager activityManager = DAActivityManager.getInstance(this);
        if (intent != null) {
            IntentMaker.DecodedPendingIntent baseIntent = IntentMaker.decodePendingIntentProxyIntent(intent, false);
            if (baseIntent != null) {
                if (baseIntent.fromGMS()) {
                    if (!activityManager.isGMSStarted(baseIntent.uid)) {
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
                if (baseIntent.fromAlarm()) {
                    if (!activityManager.isPackageRunning(baseIntent.uid, baseIntent.creator)) {
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
                activityManager.startServiceAsUser(baseIntent.uid, baseIntent.baseIntent);
            }
        }
        // Every path stops the service and returns START_NOT_STICKY, so it doesn't linger and
        // isn't restarted with a null intent after being killed.
        stopSelf();
        return START_NOT_STICKY;
    }
}
