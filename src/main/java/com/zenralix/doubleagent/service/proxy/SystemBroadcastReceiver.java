package com.zenralix.doubleagent.service.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenralix.doubleagent.service.DAActivityManager;

/**
 * Starts the engine when the device has booted, so that the virtual apps it wakes up run again.
 * The host enables it only when the user wants apps started at boot.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DAActivityManager.getInstance(context.getApplicationContext());
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
