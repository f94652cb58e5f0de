/*
 * Binder service that lets remote clients subscribe to badge reports. Each IBadgeCallback is
 * wrapped in a BadgeObserverCallback, registered with the local observer manager, and tracked by
 * its binder in a static map shared by all instances. Unregister and the death handler both use
 * that map to find the wrapper again, so every path that adds or removes a wrapper must keep the
 * map and the manager in step.
 */
package com.zenralix.mdremote.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.DAOtherObserverManager;
import com.zenralix.mdremote.common.IBadgeCallback;
import com.zenralix.mdremote.common.IOtherObserverManager;

import java.util.HashMap;

final class BadgeServiceStub  extends IOtherObserverManager.Stub {
    /**
     * Keyed by the client's binder rather than the callback proxy, and every access synchronizes
     * on the map itself.
     */
    private static HashMap<IBinder, DAOtherObserverManager.IBadgeObserver> badgeObservers = new HashMap<>();
    private DAOtherObserverManager badgeObserverManager;

    BadgeServiceStub(DAOtherObserverManager badgeObserverManager) {
        this.badgeObserverManager = badgeObserverManager;
    }

    @Override
    public final void registerBadgeObserver(final IBadgeCallback callback) {
        if(callback != null){
            BadgeObserverCallback observerCallback = new BadgeObserverCallback(callback);
            // The new wrapper is registered before the map swap, so a client that registers twice
            // keeps receiving reports while its old wrapper is unregistered.
            this.badgeObserverManager.registerBadgerObserver(observerCallback);
            synchronized (badgeObservers) {
                DAOtherObserverManager.IBadgeObserver previous = badgeObservers.put(callback.asBinder(), observerCallback);
                if(previous != null){
                    this.badgeObserverManager.unregisterBadgerObserver(previous);
                }
            }
            try{
                // Drop the observer when the remote client dies.
                callback.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public final void binderDied() {
                        synchronized (badgeObservers) {
                            DAOtherObserverManager.IBadgeObserver observer = badgeObservers.remove(callback.asBinder());
                            if(observer != null){
                                badgeObserverManager.unregisterBadgerObserver(observer);
                            }
                        }

                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void unregisterBadgeObserver(IBadgeCallback callback) {
        synchronized (badgeObservers){
            DAOtherObserverManager.IBadgeObserver observer = badgeObservers.remove(callback.asBinder());
            if(observer != null){
                this.badgeObserverManager.unregisterBadgerObserver(observer);
            }
        }

    }
}
