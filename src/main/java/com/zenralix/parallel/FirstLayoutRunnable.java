/*
 * Delayed task that shows the home fragment's progress bar only if the fragment's firstLayout flag
 * is still set when the task runs.
 */
package com.zenralix.parallel;

import android.view.View;

final class FirstLayoutRunnable implements Runnable {
    private HomeFragment home;

    FirstLayoutRunnable(HomeFragment homeFragment) {
        home = homeFragment;
    }

    @Override
    public final void run() {
        if (home.firstLayout) {
            home.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
