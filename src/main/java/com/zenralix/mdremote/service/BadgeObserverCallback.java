/*
 * Adapts the local badge observer interface to a remote IBadgeCallback, forwarding each badge
 * report over binder with its arguments unchanged.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.DAOtherObserverManager;
import com.zenralix.mdremote.common.IBadgeCallback;

final class BadgeObserverCallback implements DAOtherObserverManager.IBadgeObserver {
    private IBadgeCallback callback;

    BadgeObserverCallback(IBadgeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void reportBadgerPackage(String paramString1, String paramString2, int paramInt) {
        try {
            this.callback.reportBadgerPackage(paramString1,paramString2,paramInt);
        } catch (RemoteException e) {
            // A failed remote call is only logged, so the local code that reports the badge never
            // sees the error.
            e.printStackTrace();
        }
    }
}
