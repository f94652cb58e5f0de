/*
 * Turns the app's own package broadcasts into parallel.intent.action.PACKAGE_* broadcasts whose
 * data is a parallel_package URI holding the package name. The receiver is registered at run time
 * with the filter from createIntentFilter, and both replaced and upgraded events map to
 * PACKAGE_REPLACED.
 */
package com.zenralix.parallel.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.sdkui.AppHelper;

public final class ParallelPackageReceiver extends DynamicReceiver {

    @Override
    protected final IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenralix.parallel.intl.ACTION_ADDED_PACKAGE");
        intentFilter.addAction("com.zenralix.parallel.intl.ACTION_REMOVED_PACKAGE");
        intentFilter.addAction("com.zenralix.parallel.intl.ACTION_REPLACED_PACKAGE");
        intentFilter.addAction("com.zenralix.parallel.intl.ACTION_UPGRADE_PACKAGE");
        return intentFilter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final Intent parallelIntent = new Intent();
        final String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        // An intent with no package name is dropped and nothing is sent.
        if (!TextUtils.isEmpty(packageName)) {
            // The package com.example.app, for example, becomes the URI
            // parallel_package:com.example.app.
            parallelIntent.setData(Uri.fromParts("parallel_package", packageName, null));
            final String action = intent.getAction();
            switch (action) {
                case "com.zenralix.parallel.intl.ACTION_ADDED_PACKAGE":
                    parallelIntent.setAction("parallel.intent.action.PACKAGE_ADDED");
                    if (AppHelper.isVariant1()) {
                        // Only variant 1 adds the parallel_uid extra, which holds the app's md
                        // server flag.
                        parallelIntent.putExtra("parallel_uid", DAApp.getInstance().getMdServerFlag());
                    }
                    break;
                case "com.zenralix.parallel.intl.ACTION_REMOVED_PACKAGE":
                    parallelIntent.setAction("parallel.intent.action.PACKAGE_REMOVED");
                    break;
                case "com.zenralix.parallel.intl.ACTION_REPLACED_PACKAGE":
                case "com.zenralix.parallel.intl.ACTION_UPGRADE_PACKAGE":
                    parallelIntent.setAction("parallel.intent.action.PACKAGE_REPLACED");
                    break;
                default:
                    break;
            }
            context.sendBroadcast(parallelIntent);
        }
    }
}
