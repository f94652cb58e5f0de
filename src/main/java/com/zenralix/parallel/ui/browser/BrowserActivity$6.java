package com.zenralix.parallel.ui.browser;

/**
 * Wraps performCenterViewChanged on the recycler view so it can be posted.
 */
final class BrowserActivity$6 implements Runnable {
    private BrowserActivity activity;

    BrowserActivity$6(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        this.activity.recyclerView.performCenterViewChanged();
    }
}
