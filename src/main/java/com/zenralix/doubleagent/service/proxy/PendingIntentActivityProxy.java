/*
 * Activity that a proxied PendingIntent lands on. It decodes the wrapped intent and drops it if
 * fromGMS holds while GMS isn't started, or if fromAlarm holds while the creator isn't running.
 * Otherwise it starts the base intent through DAActivityManager under the decoded uid, and it
 * finishes itself in every case.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;

public class PendingIntentActivityProxy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DAActivityManager activityManager = DAActivityManager.getInstance(this);
        IntentMaker.DecodedPendingIntent intent = IntentMaker.decodePendingIntentProxyIntent(getIntent(), true);
        if (intent != null) {
            if (intent.fromGMS()) {
                if (!activityManager.isGMSStarted(intent.uid)) {
                    finish();
                    return;
                }
            }
            if (intent.fromAlarm()) {
                if (!activityManager.isPackageRunning(intent.uid, intent.creator)) {
                    finish();
                    return;
                }
            }

            // FLAG_ACTIVITY_FORWARD_RESULT passes any result request made to this proxy on to the
            // activity it starts.
            intent.baseIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            // When a caller activity was recorded and this proxy isn't its task's root, the start
            // is made on the caller's behalf; otherwise no caller is given.
            if (intent.callerActivity != null && !isTaskRoot()) {
                activityManager.startActivityAsUser(this, intent.uid, intent.callerProcess, intent.callerActivity, null, intent.baseIntent, null, -1);
            } else {
                activityManager.startActivityAsUser(this, intent.uid, null, null, null, intent.baseIntent, null, -1);
            }
        }
        finish();
    }
}
