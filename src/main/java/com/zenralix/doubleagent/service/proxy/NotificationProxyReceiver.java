/*
 * Broadcast counterpart of NotificationProxyActivity, with identical extra keys.
 * createNotificationProxy builds a broadcast PendingIntent aimed at this app's own package.
 * onReceive, once register has installed the receiver at runtime, applies the delete or
 * system-cancel bookkeeping in DAActivityManager and fires the wrapped PendingIntent if there is
 * one.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.util.Objects;

import com.zenralix.doubleagent.service.DAActivityManager;

public class NotificationProxyReceiver extends BroadcastReceiver {
    public static final String PROXY_ACTION = "doubleagent_notification_proxy";
    /**
     * Delete proxies get their own action; register puts both actions in the filter.
     */
    public static final String PROXY_DELETE_ACTION = PROXY_ACTION + "_delete";
    private static final String EXTRA_INTENT = "pendingintent";
    private static final String EXTRA_VUID = "notification_vuid";
    private static final String EXTRA_ID = "notification_id";
    private static final String EXTRA_PACKAGER_NAME = "extra_packager_name";
    private static final String EXTRA_TAG = "notification_tag";
    private static final String EXTRA_POSITION = "notification_position";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String packagerName = intent.getStringExtra(EXTRA_PACKAGER_NAME);
        if (packagerName == null) {
            return;
        }
        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_INTENT);
        // A missing vuid or id extra defaults to 0.
        int pid = intent.getIntExtra(EXTRA_VUID, 0);
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String tag = intent.getStringExtra(EXTRA_TAG);
        String position = intent.getStringExtra(EXTRA_POSITION);
        if (TextUtils.equals(position, "_delete")) {
            DAActivityManager.getInstance(context).clearNotification(pid, packagerName, id, tag);
        } else if (TextUtils.equals(position, "_all")) {
            DAActivityManager.getInstance(context).getNotificationManager().handleSystemCancel(pid, packagerName, id, tag);
        }

        // Only CanceledException is caught, so a wrapped intent that its creator has cancelled is
        // just logged.
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PROXY_ACTION);
        intentFilter.addAction(PROXY_DELETE_ACTION);
        // From Android 13 on, the receiver is registered as not exported, so other apps can't send
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    public static PendingIntent createNotificationProxy(Context context, int vuid, String packageName, int id, String tag, String position, PendingIntent origin_intent) {
        Intent intent = new Intent();
        // Setting the package limits delivery to this app, where the runtime-registered receiver
        // listens for both actions.
        intent.setPackage(context.getPackageName());
        if (TextUtils.equals(position, "_delete")) {
            intent.setAction(PROXY_DELETE_ACTION);
        } else {
            intent.setAction(PROXY_ACTION);
        }
        if (origin_intent != null) {
            intent.putExtra(EXTRA_INTENT, origin_intent);
        }
        intent.putExtra(EXTRA_VUID, vuid);
        intent.putExtra(EXTRA_ID, id);
        if (tag != null) {
            intent.putExtra(EXTRA_TAG, tag);
        }
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_PACKAGER_NAME, packageName);
        // The request code hashes all five identifying values, so each notification and position
        // gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same
        // combination is built again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Objects.hash(vuid, packageName, id, tag, position), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

}
