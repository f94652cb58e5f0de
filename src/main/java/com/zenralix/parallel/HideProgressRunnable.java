/*
 * Deferred task that asks the home fragment to hide its progress indicator.
 */
package com.zenralix.parallel;

final class HideProgressRunnable implements Runnable {
    private HomeFragment home;

    HideProgressRunnable(HomeFragment homeFragment) {
        home = homeFragment;
    }

    @Override
    public final void run() {
        HomeFragment.setProgressVisible(home, false);
    }
}
