package com.zenralix.parallel.ui.browser;

import android.view.View;

final class BrowserActivity$SiteAdapter$1 implements View.OnClickListener {
    private BrowserActivity.ViewHolder holder;
    private BrowserActivity.SiteAdapter adapter;

    BrowserActivity$SiteAdapter$1(BrowserActivity.SiteAdapter siteAdapter, BrowserActivity.ViewHolder viewHolder) {
        this.adapter = siteAdapter;
        this.holder = viewHolder;
    }

    /**
     * Passes the holder's whole item view, not the clicked child, to access$3600 on the adapter's
     * activity.
     */
    @Override
    public final void onClick(View view) {
        BrowserActivity.access$3600(this.adapter.browser, this.holder.itemView);
    }
}
