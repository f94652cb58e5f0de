package com.zenralix.parallel.ui.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.Loader;

/**
 * Tells a loader that its content changed whenever an app is installed, replaced or removed on the
 * device, so the app lists it builds follow the installed apps. Registered while the loader runs;
 * release() unregisters it.
 */
public final class AppLoaderTask extends BroadcastReceiver {
    private Loader loader;

    public AppLoaderTask(Loader loader) {
        this.loader = loader;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        loader.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.loader.onContentChanged();
    }

    public void release() {
        this.loader.getContext().unregisterReceiver(this);
    }
}
