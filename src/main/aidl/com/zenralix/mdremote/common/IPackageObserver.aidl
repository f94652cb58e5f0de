package com.zenralix.mdremote.common;

interface IPackageObserver {
    void onVirtualPackageAdded(int uid, String packageName);
    void onVirtualPackageRemoved(int uid, String packageName);
    void onSystemPackageAdded(String packageName);
    void onSystemPackageRemoved(String packageName);
    void onPackageReplaced(String packageName);
    void onPluginPackageAdded(int uid, String packageName, boolean replace);
    void onPluginPackageRemoved(int uid, String packageName, boolean replace);
    void onPluginAutoUpgradeSystemPackage(String packageName, boolean success);
}
