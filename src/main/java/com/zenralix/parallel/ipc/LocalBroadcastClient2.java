/*
 * Client side of the cross-process broadcast channel. It looks up the "LocalBroadcastManager"
 * binder through BinderRegistry, wraps it as ILocalBroadcastManager and forwards sends and
 * registrations to it. Each BroadcastReceiver is paired with one LocalReceiverStub in receiverMap,
 * and that stub is what crosses the binder. Remote errors are swallowed and surface as false or
 * null.
 */
package com.zenralix.parallel.ipc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

final class LocalBroadcastClient2 implements LocalBroadcastApi {

    private static LocalBroadcastClient2 instance;

    // The broadcast service lives in another process; without it this process cannot work.
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public final void binderDied() {
            // Ends the whole process with status 0 instead of trying to reconnect.
            System.exit(0);
        }
    };
    private HashMap<BroadcastReceiver, LocalReceiverStub> receiverMap = new HashMap<BroadcastReceiver, LocalReceiverStub>();
    private ILocalBroadcastManager binderProxy;

    public static synchronized LocalBroadcastClient2 getInstance() {
        if (instance == null) {
            instance = new LocalBroadcastClient2();
        }
        return instance;
    }

    private LocalBroadcastClient2() {
        // The lookup happens once, when the singleton is built; if no binder is published yet,
        // asInterface yields null and the later calls end up in their catch blocks.
        this.binderProxy = ILocalBroadcastManager.Stub.asInterface(BinderRegistry.getInstance().getBinder("LocalBroadcastManager"));

        try {
            // Arms deathRecipient; any exception, including one for a binder that is already dead,
            // is ignored.
            this.binderProxy.asBinder().linkToDeath(deathRecipient, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean sendBroadcast(Intent intent) {
        boolean ok = false;

        try {
            ok = this.binderProxy.sendBroadcast(intent);
        } catch (Exception e) {
        }

        return ok;
    }

    @Override
    public final Intent registerReceiver(BroadcastReceiver receiver, String action) {
        LocalReceiverStub stub = null;

        // A receiver registered again for another action reuses its stub and gains the action as
        // an extra filter, so the server keeps seeing the same binder.
        if (receiver != null) {
            synchronized (receiverMap) {
                stub = receiverMap.get(receiver);
                if (stub == null) {
                    stub = new LocalReceiverStub(receiver, action);
                    receiverMap.put(receiver, stub);
                } else {
                    stub.addFilter(action);
                }
            }
        }

        Intent intent = null;

        try {
            // Returns what the server returns, the sticky Intent stored for the action or null;
            // also null on a remote error.
            intent = this.binderProxy.registerReceiver(stub, action);
        } catch (Exception e) {
        }

        return intent;
    }

    @Override
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        LocalReceiverStub stub;

        synchronized (receiverMap) {
            // Removing under the map lock means a concurrent registerReceiver for the same
            // receiver will create a fresh stub.
            stub = receiverMap.remove(receiver);
        }

        synchronized (this) {
            try {
                this.binderProxy.unregisterReceiver(stub);
            } catch (Exception e) {
            }
        }

        // Drops the stub's references to the receiver and its filters once the server has been
        // told to forget it.
        if (stub != null) {
            stub.receiver = null;
            stub.filters = null;
        }
    }
}
