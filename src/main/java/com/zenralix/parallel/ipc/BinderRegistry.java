/*
 * Keeps a per-process cache of IBinder objects keyed by a string tag, backed by a ContentProvider
 * reached through ServiceProvider.getServiceUri. publishBinder hands a binder to that provider
 * with the call method "add", wrapped in IBinderWrapper so it can travel inside a Bundle.
 * getBinder first checks the local map and otherwise asks the provider with "get" and caches the
 * answer. One instance per process is built lazily from the application context.
 */
package com.zenralix.parallel.ipc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.zenralix.parallel.DAApp;

import java.util.HashMap;
import java.util.Map;

/**
* 服务binder的地址簿
*/
public class BinderRegistry {

    private static BinderRegistry instance;

    /**
     * Binders already fetched, guarded by this; a dead entry is dropped on the next lookup of its
     * tag.
     */
    private Map<String, IBinder> binderMap = new HashMap<String, IBinder>();
    private Context context;

    private BinderRegistry(Context context) {
        // Keeping the application context instead of the caller's keeps this process-wide
        // singleton from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static BinderRegistry getInstance() {
        synchronized (BinderRegistry.class) {
            if (instance == null) {
                instance = new BinderRegistry(DAApp.getInstance());
            }
        }

        return instance;
    }

    public final void publishBinder(String tag, IBinder binder) {
        Uri uri = ServiceProvider.getServiceUri(context);
        Bundle extras = new Bundle();
        extras.putParcelable("binder", new IBinderWrapper(binder));
        context.getContentResolver().call(uri, "add", tag, extras);
    }

    public final IBinder getBinder(String tag) {
        IBinder binder;

        synchronized (this) {
            binder = binderMap.get(tag);
            // pingBinder returns false once the remote process has died, so a stale cached entry
            // falls through, is removed, and is fetched again.
            if ((binder != null) && binder.pingBinder())
                return binder;

            binderMap.remove(tag);
        }

        Uri uri = ServiceProvider.getServiceUri(context);
        // The provider call runs outside the lock, so two threads missing the cache together may
        // both query it; the later put replaces the earlier entry.
        Bundle results = context.getContentResolver().call(uri, "get", tag, null);

        if (results != null) {
            // The class loader must be set before reading the parcelable, or the Bundle cannot
            // resolve the app's IBinderWrapper class.
            results.setClassLoader(context.getClassLoader());
            IBinderWrapper wrapper = results.getParcelable("binder");
            if (wrapper != null) {
                synchronized (this) {
                    binder = wrapper.getBinder();
                    binderMap.put(tag, binder);
                    return binder;
                }
            }
        }

        // Null when the provider returned no Bundle or holds no binder under this tag.
        return null;
    }
}
