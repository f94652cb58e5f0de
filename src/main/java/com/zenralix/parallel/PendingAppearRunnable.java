/*
 * Deferred task that marks a package entry as pending appearance and then asks the home fragment
 * to show its progress indicator.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.model.PackageData;

final class PendingAppearRunnable implements Runnable {
    private HomeFragment home;
    private PackageData packageData;

    PendingAppearRunnable(HomeFragment homeFragment, PackageData data) {
        home = homeFragment;
        packageData = data;
    }

    @Override
    public final void run() {
        packageData.setPendingAppear(true);
        HomeFragment.setProgressVisible(home, true);
    }
}
