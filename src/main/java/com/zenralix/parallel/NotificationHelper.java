package com.zenralix.parallel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenralix.doubleagent.service.statusbar.DANotificationListener;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarService;
import com.zenralix.parallel.service.statusbar.viewer.DANotificationPanel;

import java.util.Collection;
import java.util.List;

/**
 * When the engine keeps the notifications of cloned apps (Configuration.MANAGE_NOTIFICATIONS),
 * the system bar shows one notification of the host while any are active; it opens the panel
 * that lists them.
 */
public final class NotificationHelper {
    static final int NOTIFICATION_ID = 0x7f0a;
    private static final String CHANNEL_ID = "parallelChannelId";

    private NotificationHelper() {
    }

    public static void init(final DAApp app) {
        final DAStatusBarService barService = DAStatusBarService.getInstance(app);
        barService.registerListener(new DANotificationListener() {
            @Override
            public void onInitialize(List<DAStatusBarNotification> notifications) {
                update(app, notifications.size());
            }

            @Override
            public void onNotificationPosted(DAStatusBarNotification notification) {
                update(app, barService.getActiveNotifications().size());
            }

            @Override
            public void onNotificationRemoved(Collection<DAStatusBarNotification> notifications) {
                update(app, barService.getActiveNotifications().size());
            }
        });
    }

    private static void update(Context context, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (count == 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.parallel_notification_oreo), NotificationManager.IMPORTANCE_LOW));
            }
            builder.setChannelId(CHANNEL_ID);
        }
        Intent intent = new Intent(context, DANotificationPanel.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_popmenu_notification)
                .setContentTitle(context.getString(R.string.notification_panel_title))
                .setContentText(String.valueOf(count)).setNumber(count)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
