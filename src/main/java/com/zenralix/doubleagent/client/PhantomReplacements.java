package com.zenralix.doubleagent.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-ins for the components a phantom package declares but doesn't ship: they accept the call
 * and do nothing.
 */
public class PhantomReplacements {
    public static BroadcastReceiver createPhantomReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    public static Service createPhantomService() {
        return new Service() {
            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }

            @Override
            public int onStartCommand(Intent intent, int flags, int startId) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
        };
    }
}
