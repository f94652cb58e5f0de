package com.zenralix.mdremote.common;

/**
 * Package events as the app's screens take them: per clone user (added, removed) and for the
 * host's own packages (installed, uninstalled, updated, data cleared, enabled state).
 */
public abstract class PackageObserver {

    public abstract void onPackageAdded(int userId, String packageName);

    public abstract void onPackageRemoved(int userId, String packageName);

    public abstract void onPackageInstalled(String packageName);

    public abstract void onPackageUninstalled(String packageName);

    public abstract void onPackageUpdated(String packageName);

    public abstract void onUserPackageAdded(int userId, String packageName, boolean replacing);

    public abstract void onUserPackageRemoved(int userId, String packageName, boolean replacing);

    public abstract void onPackageDataCleared(String packageName);

    public abstract void onPackageStateChanged(String packageName, boolean enabled);
}
