package com.zenralix.parallel.ui.browser;

import android.support.v7.widget.GridLayoutManager;

final class BrowserActivity$18 extends GridLayoutManager.SpanSizeLookup {
    private BrowserActivity activity;

    BrowserActivity$18(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    /**
     * View types 1 and 3 occupy 4 spans each; every other type occupies one span.
     */
    @Override
    public final int getSpanSize(int i) {
        return (this.activity.itemAdapter.getItemViewType(i) == 1 || this.activity.itemAdapter.getItemViewType(i) == 3) ? 4 : 1;
    }
}
