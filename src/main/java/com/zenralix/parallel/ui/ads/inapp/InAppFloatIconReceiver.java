package com.zenralix.parallel.ui.ads.inapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zenralix.parallel.receiver.DynamicReceiver;
import com.zenralix.parallel.ui.operatingcenter.OperatingReadStore;

/**
 * Puts the floating icon, with its close zone, over a clone's screen while a message or an in-app
 * ad waits, and takes it away when that screen pauses. The card the icon opens hides and shows it
 * again with ACTION_HIDE_IN_APP_FLOAT_ICON and ACTION_SHOW_IN_APP_FLOAT_ICON.
 */
public final class InAppFloatIconReceiver extends DynamicReceiver {
    private static final String ACTION_RESUMED = "com.zenralix.parallel.ACTION_ON_ACTIVITY_RESUMED";
    private static final String ACTION_PAUSED = "com.zenralix.parallel.ACTION_ON_ACTIVITY_PAUSED";
    private InAppAdIconWindow iconWindow;

    @Override
    protected final IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_RESUMED);
        filter.addAction(ACTION_PAUSED);
        filter.addAction("ACTION_SHOW_IN_APP_FLOAT_ICON");
        filter.addAction("ACTION_HIDE_IN_APP_FLOAT_ICON");
        return filter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, ACTION_RESUMED)) {
            if (isContentWaiting(context)) {
                ComponentName componentName = intent.getParcelableExtra("EXTRA_COMPONENT_NAME");
                if (iconWindow == null) {
                    // The icon starts at the right edge, halfway down.
                    iconWindow = InAppAdIconWindow.createInAppAdIconWindow(context, 1f, 0.5f, componentName.getPackageName());
                    InAppCloseZoneWindow.createInAppCloseZoneWindow(context, iconWindow);
                }
                iconWindow.setForegroundPackage(componentName.getPackageName());
                iconWindow.show();
            }
        } else if (iconWindow != null) {
            if (TextUtils.equals(action, ACTION_PAUSED)) {
                iconWindow.hide();
            } else {
                iconWindow.setViewVisibility(TextUtils.equals(action, "ACTION_SHOW_IN_APP_FLOAT_ICON"));
            }
        }
    }

    /**
     * Looks without counting a read: the icon's tap fetches the message again and counts it then.
     */
    private static boolean isContentWaiting(Context context) {
        OperatingReadStore store = OperatingReadStore.getInstance(context);
        boolean waiting = store.isAdReady() || store.fetchMessage(true, false) != null;
        store.consume();
        return waiting;
    }
}
