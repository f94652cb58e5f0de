package com.zenralix.parallel.ui.browser;

final class BrowserActivity$22 implements Runnable {
    final BrowserActivity browser;

    BrowserActivity$22(BrowserActivity activity) {
        this.browser = activity;
    }

    @Override
    public final void run() {
        // Layout and scroll position are synced to the current page before the scale animation
        // starts from the content view's present scale.
        this.browser.centerLayout.resetLocation(this.browser.viewModel.getPages().size(), this.browser.viewModel.getCurrentIndex());
        this.browser.recyclerView.scrollToFixPosition(this.browser.viewModel.getCurrentIndex());
        BrowserActivity.access$3700(this.browser, this.browser.contentView, this.browser.contentView.getScaleX(), this.browser.targetScale, new Runnable() {
            @Override
            public final void run() {
                // 0 is View.VISIBLE: the overlay is shown but fully transparent.
                BrowserActivity$22.this.browser.overlayView.setVisibility(0);
                BrowserActivity$22.this.browser.overlayView.setAlpha(0.0f);
            }
        }, new Runnable() {
            @Override
            public final void run() {
                // A home page that has already loaded is not reloaded.
                if (!BrowserActivity$22.this.browser.viewModel.getCurrentPage().isHome() || !BrowserActivity$22.this.browser.viewModel.isLoaded()) {
                    BrowserActivity$22.this.browser.showCurrentPage();
                }
                BrowserActivity$22.this.browser.siteAdapter.notifyDataSetChanged();
                // 8 is View.GONE; the content view is hidden after the list refresh.
                BrowserActivity$22.this.browser.contentView.setVisibility(8);
            }
        });
    }
}
