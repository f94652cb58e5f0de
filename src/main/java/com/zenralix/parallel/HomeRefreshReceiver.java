/*
 * Broadcast receiver that ignores the intent's contents and calls HomeFragment's static refresh
 * hook for every broadcast it receives.
 */
package com.zenralix.parallel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HomeRefreshReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        HomeFragment.refreshOnReceive();
    }
}
