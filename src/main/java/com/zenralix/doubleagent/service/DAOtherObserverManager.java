/*
 * Keeps a list of badge observers and passes badge-count reports on to each of them; registration
 * ignores null and duplicates, and registration, removal and dispatch all lock the list.
 */
package com.zenralix.doubleagent.service;

import java.util.ArrayList;
import java.util.List;

public class DAOtherObserverManager {
    private DAActivityManager mDaActivityManager;
    private List<IBadgeObserver> mBadgeObservers = new ArrayList<>();

    public DAOtherObserverManager(DAActivityManager daActivityManager) {
        this.mDaActivityManager = daActivityManager;
    }

    public void registerBadgerObserver(IBadgeObserver observer) {
        if (observer != null) {
            synchronized (mBadgeObservers) {
                if (!mBadgeObservers.contains(observer)) {
                    mBadgeObservers.add(observer);
                }
            }
        }
    }

    public void unregisterBadgerObserver(IBadgeObserver observer) {
        if (observer != null) {
            synchronized (mBadgeObservers) {
                mBadgeObservers.remove(observer);
            }
        }
    }

    /**
     * The vuid is set on the badge manager before dispatch, because the observer callback has no
     * vuid parameter; observers are called in registration order while the list lock is held.
     */
    protected void reportBadgerPackage(int vuid, String packageName, String activityName, int badger) {
        if (mDaActivityManager != null) {
            mDaActivityManager.getDABadgeManager().setVuid(vuid);
        }
        synchronized (mBadgeObservers) {
            for (IBadgeObserver observer : mBadgeObservers) {
                observer.reportBadgerPackage(packageName, activityName, badger);
            }
        }
    }

    /**
     * Observer whose callback does nothing.
     */
    public static class BadgeObserverImpl implements IBadgeObserver {

        @Override
        public void reportBadgerPackage(String packageName, String activityName, int badger) {

        }
    }

    public interface IBadgeObserver {
        void reportBadgerPackage(String packageName, String activityName, int badger);
    }
}
