package com.zenralix.mdremote.common;

import com.zenralix.mdremote.common.IPackageInstallerCallback;

interface IInstallerObserver {
    void registerObserver(IPackageInstallerCallback client);
    void unregisterObserver(IPackageInstallerCallback client);
    void notifyInstallStarted(int pid, String packageName);
    void notifyInstallResult(int pid, String packageName, int what);
}
