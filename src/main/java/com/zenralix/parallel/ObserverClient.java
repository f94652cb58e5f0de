/*
 * Holds one wrapper over the installer-observer binder found by ServiceLocator and forwards an
 * IPackageInstallerCallback to its registerObserver. Any RemoteException is printed instead of
 * being reported to the caller.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IInstallerObserver;
import com.zenralix.mdremote.common.IPackageInstallerCallback;

public final class ObserverClient {

    private static ObserverClient instance;
    private IInstallerObserver service;

    private ObserverClient(IInstallerObserver service) {
        this.service = service;
    }

    public static ObserverClient getInstance(Context context) {
        if (instance == null) {
            // A null service leaves instance unset, so the next getInstance call tries the lookup
            // again.
            IInstallerObserver service = ServiceLocator.getObserverService(context);
            if (service != null) {
                instance = new ObserverClient(service);
            }
        }
        return instance;
    }

    public final void notifyObserver(IPackageInstallerCallback wrap) {
        try {
            service.registerObserver(wrap);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
