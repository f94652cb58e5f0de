/*
 * Deferred task that, when the fragment holds dragAnimationData, makes that item's view visible
 * through the home adapter, and then shows the fragment's progress indicator.
 */
package com.zenralix.parallel;

final class ShowItemRunnable implements Runnable {

    private HomeFragment home;

    ShowItemRunnable(HomeFragment homeFragment) {
        home = homeFragment;
    }

    @Override
    public final void run() {
        if (home.dragAnimationData != null) {
            home.dragAnimationData.setItemViewVisble(home.homeAdapter, true);
        }
        HomeFragment.setProgressVisible(home, true);
    }
}
