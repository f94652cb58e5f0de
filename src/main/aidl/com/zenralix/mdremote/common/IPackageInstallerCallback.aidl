package com.zenralix.mdremote.common;

interface IPackageInstallerCallback {
    void onMarketPackageInstallStarted(int pid, String packageName);
    void onMarketPackageInstallResult(int pid, String packageName, int what);
}
