/*
 * Handles a notification tap: it launches the wrapped intent carried in an extra, then logs an
 * analytics event chosen by the notification type extra.
 */
package com.zenralix.parallel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.model.MessageContent;
import com.zenralix.parallel.utility.ViewUtils;

public class NotificationOnClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent realIntent = intent.getParcelableExtra("EXTRA_REAL_INTENT");
        if (realIntent != null) {
            // The context of a broadcast receiver is not an activity, so NEW_TASK is needed for
            // startActivity.
            realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(realIntent);
        }
        // Type 1 logs an upgrade click; type 2 logs a message click with how long the message was
        // shown; a missing or other type logs nothing.
        switch (intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", 0)) {
            case 1:
                Analytics.logNotificationClick("event_notify_upgrade_onclick");
                break;
            case 2:
                MessageContent messageContent = intent.getParcelableExtra("EXTRA_NOTIFICATION_MESSAGE");
                if (messageContent != null) {
                    // Whole seconds since the message was shown, truncated by integer division;
                    // 90500 ms gives 90 before conversion.
                    float stayTime = ViewUtils.convertSeconds((System.currentTimeMillis() - messageContent.getShowTimestamp()) / 1000);
                    Analytics.logMessageClick(messageContent.getId(), messageContent.getType(), messageContent.getTitle(), stayTime);
                }
                break;
            default:
                break;
        }
    }
}
