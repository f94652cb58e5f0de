package com.zenralix.parallel.ui.browser;

import android.view.View;

import java.util.List;

final class BrowserActivity$10$1 implements Runnable {
    private BrowserActivity$10 parent;

    BrowserActivity$10$1(BrowserActivity$10 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        for (View view : (List<View>) this.parent.items) {
            view.setTranslationX(0.0f);
        }
        this.parent.browser.siteAdapter.setData(this.parent.browser.viewModel.getPages());
    }
}
