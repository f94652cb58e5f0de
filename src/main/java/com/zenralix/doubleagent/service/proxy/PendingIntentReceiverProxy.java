/*
 * Receiver side of the same proxying. It decodes the wrapped intent and applies the same fromGMS
 * and fromAlarm checks as the activity proxy. It skips one family of logout actions matched by
 * prefix and suffix, and re-sends every other base intent as a broadcast under the decoded uid.
 */
package com.zenralix.doubleagent.service.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;

public class PendingIntentReceiverProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DAActivityManager activityManager = DAActivityManager.getInstance(context);
        if (intent != null) {
            // Passes false where the activity proxy passes true. A null result means the intent
            // couldn't be decoded, and it is ignored.
            IntentMaker.DecodedPendingIntent baseIntent = IntentMaker.decodePendingIntentProxyIntent(intent, false);
            if (baseIntent != null) {
                if (baseIntent.fromGMS()) {
                    if (!activityManager.isGMSStarted(baseIntent.uid)) {
                        return;
                    }
                }
                // Alarm-made intents are delivered only while their creator runs under that uid,
                // so a stopped package receives nothing from them.
                if (baseIntent.fromAlarm()) {
                    if (!activityManager.isPackageRunning(baseIntent.uid, baseIntent.creator)) {
                        return;
                    }
                }

                // WhatsApp logout broadcasts are not forwarded
                if (baseIntent.baseIntent != null && baseIntent.baseIntent.getAction() != null
                        && baseIntent.baseIntent.getAction().startsWith("com.whatsapp")
                        && baseIntent.baseIntent.getAction().endsWith("LOGOUT_ACTION")) {
                    return;
                }

                activityManager.sendBroadcastAsUser(baseIntent.uid, baseIntent.baseIntent);
            }
        }
    }
}
