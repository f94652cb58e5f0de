/*
 * Binder service over the process-wide installer observer singleton. Clients can register for
 * market install events and can also report install start and result themselves; those reports go
 * to the singleton's notify methods. Each registered client is wrapped in an
 * InstallerObserverCallback and tracked by binder in a static map so it can be removed later.
 */
package com.zenralix.mdremote.service;

import android.os.IBinder;

import com.zenralix.doubleagent.service.packageinstaller.DAPackageInstallerObserver;
import com.zenralix.mdremote.common.IInstallerObserver;
import com.zenralix.mdremote.common.IPackageInstallerCallback;

import java.util.HashMap;

final class PackageInstallerServiceStub extends IInstallerObserver.Stub {
    private static HashMap<IBinder, DAPackageInstallerObserver.IPackageObServer> observers = new HashMap<>();

    private DAPackageInstallerObserver installerObserver;

    PackageInstallerServiceStub()
    {
        // Every instance takes the one object from getInstance, so all instances register with and
        // notify the same observer.
        installerObserver = DAPackageInstallerObserver.getInstance();
    }


    @Override
    public final void registerObserver(IPackageInstallerCallback client) {
        InstallerObserverCallback installerObserver = new InstallerObserverCallback(client);
        this.installerObserver.registerMarketPackageInstallObServer(installerObserver);
        synchronized (observers) {
            observers.put(client.asBinder(),installerObserver);
        }
    }

    @Override
    public final void unregisterObserver(IPackageInstallerCallback client) {
        DAPackageInstallerObserver.IPackageObServer observer = null;
        synchronized (observers) {
            observer = observers.remove(client.asBinder());
        }
        // The manager call is made after the lock is released, so only the map access is
        // serialized.
        if(observer != null)
        {
            this.installerObserver.unRegisterMarketPackageInstallObServer(observer);
        }
    }

    @Override
    public final void notifyInstallStarted(int pid, String packageName) {
        this.installerObserver.notifyMarketPackageInstallStarted(pid,packageName);
    }

    @Override
    public final void notifyInstallResult(int pid, String packageName, int what) {
        this.installerObserver.notifyMarketPackageInstallResult(pid,packageName,what);
    }
}
