/*
 * Package observer whose every callback has an empty body. This covers package add, remove,
 * install, uninstall, update, per-user changes, data clearing and state changes. Registering it
 * therefore reacts to no package event, and a subclass can override only the callbacks it needs.
 */
package com.zenralix.parallel;

import com.zenralix.mdremote.common.PackageObserver;

public class NoOpLogListener extends PackageObserver {
    @Override
    public void onPackageAdded(int userId, String packageName) { }
    @Override
    public void onPackageRemoved(int userId, String packageName) { }
    @Override
    public void onPackageInstalled(String packageName) { }
    @Override
    public void onPackageUninstalled(String packageName) { }
    @Override
    public void onPackageUpdated(String packageName) { }
    @Override
    public void onUserPackageAdded(int userId, String packageName, boolean replacing) { }
    @Override
    public void onUserPackageRemoved(int userId, String packageName, boolean replacing) { }
    @Override
    public void onPackageDataCleared(String packageName) { }
    @Override
    public void onPackageStateChanged(String packageName, boolean enabled) { }
}
