/*
 * Acts as the broadcast hub: an ILocalBroadcastManager binder that publishes itself under the tag
 * "LocalBroadcastManager" when the singleton is built. Registrations are indexed both ways,
 * actions per receiver binder in actionsByBinder and binders per action in bindersByAction, both
 * changed under the actionsByBinder lock, while receiversByBinder holds the callback interface for
 * each binder. sendBroadcast tries every binder listed under the intent's action. Intents passed
 * to sendBroadcastSync are also kept in stickyIntents and replayed to later registrants of that
 * action. The BroadcastReceiver overloads route in-process receivers through a LocalReceiverStub
 * into the same binder-keyed path.
 */
package com.zenralix.parallel.ipc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
* 好比ams,用binder获取和注册receiver
*/
final class LocalBroadcastServer extends ILocalBroadcastManager.Stub implements LocalBroadcastApi {

    private static LocalBroadcastServer instance;

    /**
     * Callback interface per receiver binder, filled on first registration and used by
     * sendBroadcast to deliver.
     */
    private HashMap<IBinder, ILocalBroadcastReceiver> receiversByBinder = new HashMap<IBinder, ILocalBroadcastReceiver>();
    private HashMap<IBinder, HashSet<String>> actionsByBinder = new HashMap<IBinder, HashSet<String>>();
    /**
     * Reverse index of actionsByBinder; both are changed together only under the actionsByBinder
     * lock.
     */
    private HashMap<String, HashSet<IBinder>> bindersByAction = new HashMap<String, HashSet<IBinder>>();
    /**
     * Last intent per action stored by sendBroadcastSync and cleared by sendBroadcastAsync.
     */
    private HashMap<String, Intent> stickyIntents = new HashMap<String, Intent>();
    /**
     * One stub per in-process BroadcastReceiver, reused across its registrations.
     */
    private HashMap<BroadcastReceiver, LocalReceiverStub> receiverRecords = new HashMap<BroadcastReceiver, LocalReceiverStub>();

    public static synchronized LocalBroadcastServer getInstance() {
        if (instance == null) {
            instance = new LocalBroadcastServer();
        }
        return instance;
    }

    private LocalBroadcastServer() {
        // Publishing from the constructor makes the binder reachable as soon as getInstance is
        // first called in this process.
        BinderRegistry.getInstance().publishBinder("LocalBroadcastManager", this);
    }

    @Override
    public final Intent registerReceiver(IBinder receiver, String action) {
        ILocalBroadcastReceiver receiverProxy = null;

        // A null binder skips the indexing but still reaches the sticky lookup below, where
        // nothing is delivered because receiverProxy stays null.
        if (receiver != null) {
            synchronized (actionsByBinder) {
                HashSet<String> actions = actionsByBinder.get(receiver);
                if (actions == null) {
                    actions = new HashSet<String>(1);
                    actionsByBinder.put(receiver, actions);
                }
                // HashSet ignores a repeat, so registering the same binder for the same action
                // twice leaves one entry.
                actions.add(action);

                HashSet<IBinder> receivers = bindersByAction.get(action);
                if (receivers == null) {
                    receivers = new HashSet<IBinder>(1);
                    bindersByAction.put(action, receivers);
                }
                receivers.add(receiver);

            synchronized (receiversByBinder) {
                receiverProxy = receiversByBinder.get(receiver);
                if (receiverProxy == null) {
                    if (null == receiver) {
                        receiverProxy = null;
                    } else {
                        // For a binder living in this process queryLocalInterface returns the stub
                        // itself, so calls go straight to it; otherwise a Proxy2 is wrapped around
                        // the binder.
                        IInterface iface = receiver.queryLocalInterface("com.zenralix.parallel.ipc.ILocalBroadcastReceiver");
                        if (iface != null && iface instanceof ILocalBroadcastReceiver) {
                            receiverProxy = (ILocalBroadcastReceiver) iface;
                        } else {
                            receiverProxy = new ILocalBroadcastReceiver.Stub.Proxy2(receiver);
                        }
                    }

                    receiversByBinder.put(receiver, receiverProxy);
                }
            }
            }
        }

        Intent sticky;
        synchronized (stickyIntents) {
            sticky = stickyIntents.get(action);
            if (sticky != null) {
                if (receiverProxy != null) {
                    try {
                        // The stored intent is delivered to the new receiver right away and is
                        // also returned; a delivery error is ignored.
                        receiverProxy.onReceive(sticky);
                    } catch (Exception e) {
                    }
                }
            } else {
                sticky = null;
            }
        }

        return sticky;
    }

    @Override
    public final void unregisterReceiver(IBinder receiver) {
        if (receiver == null) {
            return;
        }

        synchronized (actionsByBinder) {
            // Removing the binder from each of its actions' sets keeps bindersByAction in step; an
            // action whose set becomes empty keeps the empty set.
            HashSet<String> actions = actionsByBinder.remove(receiver);
            if (actions != null) {
                for (String action : actions) {
                    HashSet<IBinder> receivers = bindersByAction.get(action);
                    if (receivers != null) {
                        receivers.remove(receiver);
                    }
                }
            }
        }

        synchronized (receiversByBinder) {
            receiversByBinder.remove(receiver);
        }
    }

    @Override
    public final boolean sendBroadcast(Intent intent) {
        boolean ok = false;
        synchronized (actionsByBinder) {
            // The action is the only matching key, and HashMap allows a null key, so an intent
            // without an action reaches binders registered with a null action.
            String action = intent.getAction();
            HashSet<IBinder> receivers = bindersByAction.get(action);
            if (receivers != null) {
                // True once a set exists for the action, even when it is empty or every delivery
                // fails.
                ok = true;
                for (Iterator<IBinder> iterator = receivers.iterator(); iterator.hasNext(); ) {
                    IBinder receiver = iterator.next();
                    try {
                        ILocalBroadcastReceiver callback;
                        synchronized (receiversByBinder) {
                            callback = receiversByBinder.get(receiver);
                        }
                        callback.onReceive(intent);
                    } catch (Exception e) {
                        // Drop receivers whose process has died
                        if (!receiver.isBinderAlive()) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while walking the set.
                            iterator.remove();
                        }
                    }
                }
            }
        }
        return ok;
    }

    @Override
    public final boolean sendBroadcastSync(Intent intent) {
        synchronized (stickyIntents) {
            // Stores the intent as the sticky one for its action, replacing any earlier one, and
            // only then broadcasts it.
            stickyIntents.put(intent.getAction(), intent);
        }
        return this.sendBroadcast(intent);
    }

    @Override
    public final void sendBroadcastAsync(Intent intent) {
        synchronized (stickyIntents) {
            // Only clears the stored intent for the action; nothing is delivered.
            stickyIntents.remove(intent.getAction());
        }
    }

    @Override
    public final Intent registerReceiver(BroadcastReceiver receiver, String action) {
        LocalReceiverStub stub = null;

        if (receiver != null) {
            synchronized (receiverRecords) {
                stub = receiverRecords.get(receiver);
                if (stub == null) {
                    stub = new LocalReceiverStub(receiver, action);
                    receiverRecords.put(receiver, stub);
                } else {
                    stub.addFilter(action);
                }
            }
        }
        // The stub is passed as an IBinder, so in-process receivers are indexed exactly like
        // remote ones.
        return this.registerReceiver(stub, action);
    }

    @Override
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        LocalReceiverStub stub;
        synchronized (receiverRecords) {
            stub = receiverRecords.remove(receiver);
        }

        // A receiver that was never registered yields a null stub, which the IBinder overload
        // returns on at once.
        this.unregisterReceiver(stub);

        if (stub != null) {
            stub.receiver = null;
            stub.filters = null;
        }
    }
}
