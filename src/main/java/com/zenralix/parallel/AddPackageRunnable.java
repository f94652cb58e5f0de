/*
 * Deferred task that passes its package data to the home fragment's launchPackage, and only does
 * so if that fragment is still attached to an activity when the task runs.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.model.PackageData;

final class AddPackageRunnable implements Runnable {
    private HomeFragment home;
    private PackageData packageData;

    AddPackageRunnable(HomeFragment homeFragment, PackageData data) {
        home = homeFragment;
        packageData = data;
    }

    @Override
    public final void run() {
        if (home.isAdded()) {
            home.launchPackage(packageData);
        }
    }
}
