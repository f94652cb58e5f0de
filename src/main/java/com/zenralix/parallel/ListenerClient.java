/*
 * Bridges RemoteEventListener objects to the badge-observer binder. addListener wraps each
 * listener in an IBadgeCallback stub, remembers the pair and registers the stub remotely, and
 * removeListener looks the stub up again to unregister it. The map is the only link between a
 * listener and its stub, so removal works only for listeners added through this instance.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IBadgeCallback;
import com.zenralix.mdremote.common.IOtherObserverManager;
import com.zenralix.mdremote.common.RemoteEventListener;

import java.util.HashMap;
import java.util.Map;

public final class ListenerClient {

    private static ListenerClient instance;
    private IOtherObserverManager service;
    /**
     * The binder callback that carries each listener's events, so removeListener finds it.
     */
    private final Map<RemoteEventListener, IBadgeCallback> callbacks = new HashMap<>();

    private ListenerClient(IOtherObserverManager service) {
        this.service = service;
    }

    public static ListenerClient getInstance(Context context) {
        if (instance == null) {
            IOtherObserverManager service = ServiceLocator.getListenerService(context);
            if (service != null) {
                instance = new ListenerClient(service);
            }
        }
        return instance;
    }

    public final void removeListener(RemoteEventListener listener) {
        try {
            // The entry is dropped before the remote call, so a failed unregister still forgets
            // the stub; a listener that was never added is ignored.
            IBadgeCallback callback = callbacks.remove(listener);
            if (callback != null) {
                service.unregisterBadgeObserver(callback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A badge report of the engine (package, launcher class, count) reaches the listener as an
     * event.
     */
    public final void addListener(final RemoteEventListener listener) {
        IBadgeCallback callback = new IBadgeCallback.Stub() {
            @Override
            public void reportBadgerPackage(String packageName, String className, int count) {
                listener.onEvent(packageName, className, count);
            }
        };
        // Stored before registering, so the entry stays even if the remote call fails. Adding the
        // same listener again replaces its stored stub.
        callbacks.put(listener, callback);
        try {
            service.registerBadgeObserver(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
