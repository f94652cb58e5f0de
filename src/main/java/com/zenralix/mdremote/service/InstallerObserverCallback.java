/*
 * Adapts the local package-installer observer interface to a remote IPackageInstallerCallback,
 * relaying install-started and install-result events with their pid, package name and result code
 * untouched.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.packageinstaller.DAPackageInstallerObserver;
import com.zenralix.mdremote.common.IPackageInstallerCallback;

final class InstallerObserverCallback implements DAPackageInstallerObserver.IPackageObServer {

    private IPackageInstallerCallback callback;

    InstallerObserverCallback(IPackageInstallerCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onMarketPackageInstallStarted(int pid, String packageName) {
        try {
            this.callback.onMarketPackageInstallStarted(pid,packageName);
        } catch (RemoteException e) {
            // Remote errors are logged and swallowed, so the notifying call returns normally even
            // when the client process is gone.
            e.printStackTrace();
        }
    }

    @Override
    public final void onMarketPackageInstallResult(int pid, String packageName, int what) {
        try {
            this.callback.onMarketPackageInstallResult(pid,packageName,what);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
