package com.zenralix.parallel.ui.browser;

import com.zenralix.parallel.utility.ConfigPreferences;

final class BrowserActivity$21 implements Runnable {
    private BrowserActivity activity;

    BrowserActivity$21(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        // Skipped while finishing or exiting. The flag is cleared after opening, so the menu opens
        // this way at most once until it is set again.
        if (!this.activity.isFinishing() && !this.activity.exitPending && ConfigPreferences.getInstance().getBooleanWithDefault("browser_menu_exit")) {
            this.activity.viewModel.openMenu();
            BrowserActivity.access$4500(this.activity);
            ConfigPreferences.getInstance().putBoolean2("browser_menu_exit", false);
        }
    }
}
