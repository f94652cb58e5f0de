/*
 * Deletes three cached files, the hot-app request and response and the local app classification
 * response, through the ad policy helper when the locale-changed or SIM-state-changed broadcast
 * arrives; other actions do nothing.
 */
package com.zenralix.parallel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class CacheResetReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The SIM action is matched by its literal string, and TextUtils.equals accepts a null
        // action without throwing.
        if (TextUtils.equals(Intent.ACTION_LOCALE_CHANGED, action)
                || TextUtils.equals("android.intent.action.SIM_STATE_CHANGED", action)) {
            com.zenralix.parallel.AdManager.AdPolicy.deleteFile(context, "hot_apps_response.info");
            com.zenralix.parallel.AdManager.AdPolicy.deleteFile(context, "hot_apps_request.info");
            com.zenralix.parallel.AdManager.AdPolicy.deleteFile(context, "local_apps_classification_response_file.info");

        }
    }
}
