package com.zenralix.parallel.ui.browser;

/**
 * Wraps showCurrentPage so it can be posted as a Runnable.
 */
final class BrowserActivity$17 implements Runnable {
    private BrowserActivity activity;

    BrowserActivity$17(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        this.activity.showCurrentPage();
    }
}
