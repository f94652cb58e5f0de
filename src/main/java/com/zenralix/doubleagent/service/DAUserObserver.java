package com.zenralix.doubleagent.service;

/**
 * Told by DAPackageManager when a virtual user is created or removed.
 */
public interface DAUserObserver {
    void onUserAdded(int vuid);

    void onUserRemoved(int vuid);
}
