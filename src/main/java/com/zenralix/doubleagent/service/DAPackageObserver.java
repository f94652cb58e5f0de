/*
 * Callback contract for package lifecycle events, split into virtual, system and plugin packages;
 * the virtual callbacks and two plugin callbacks also carry a uid.
 */
package com.zenralix.doubleagent.service;

public interface DAPackageObserver {
    void onVirtualPackageAdded(int uid, String packageName);
    void onVirtualPackageRemoved(int uid, String packageName);

    void onSystemPackageAdded(String packageName);
    void onSystemPackageRemoved(String packageName);
    void onSystemPackageReplaced(String packageName);

    void onPluginPackageAdded(int uid, String packageName, boolean add);
    void onPluginPackageRemoved(int uid, String packageName, boolean doesSndAnim);
    void onPluginPackageReplaced(String packageName);
    void onPluginAutoUpgradeSystemPackage(String packageName, boolean replace);
}
