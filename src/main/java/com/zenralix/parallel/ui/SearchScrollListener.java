/*
 * Scroll listener for the search results list; it only forwards state changes to the base class.
 */
package com.zenralix.parallel.ui;

import android.support.v7.widget.RecyclerView;

final class SearchScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }
}
