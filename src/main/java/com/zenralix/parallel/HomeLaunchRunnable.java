/*
 * Deferred task that launches the given package through MiddlewareActivity from the home
 * fragment's activity. It passes the application's current server flag and the label "home".
 */
package com.zenralix.parallel;

import com.zenralix.parallel.ui.MiddlewareActivity;

final class HomeLaunchRunnable implements Runnable {
    private HomeFragment home;
    private String packageName;

    HomeLaunchRunnable(HomeFragment homeFragment, String s) {
        home = homeFragment;
        packageName = s;
    }

    @Override
    public final void run() {
        MiddlewareActivity.launchPackage(home.getActivity(), DAApp.getInstance().getMdServerFlag(), packageName,
                "home");
    }
}
