package com.zenralix.parallel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.zenralix.parallel.ipc.LocalBroadcastClient;

/**
 * A receiver registered at run time for the actions of its own filter: with the app's local
 * broadcasts, which reach every process of the app (unregistered through LocalBroadcastClient), or
 * with a context, for the system's broadcasts (unregistered through that context).
 */
public abstract class DynamicReceiver extends BroadcastReceiver {

    protected abstract IntentFilter createIntentFilter();

    public final void register() {
        IntentFilter filter = createIntentFilter();
        for (int i = 0; i < filter.countActions(); i++) {
            LocalBroadcastClient.getInstance().registerReceiver(this, filter.getAction(i));
        }
    }

    public final void register(Context context) {
        context.registerReceiver(this, createIntentFilter());
    }
}
