/*
 * Clears search history when the history title's clear icon is tapped: the host is given null, the
 * fragment drops its list, and the history rows disappear on redraw.
 */
package com.zenralix.parallel.ui;

import android.view.View;

import com.zenralix.parallel.Analytics;

final class HistoryClearListener implements View.OnClickListener {
    private SearchFragment.HistoryAdapter history = null;

    HistoryClearListener(SearchFragment.HistoryAdapter adapter) {
        this.history = adapter;
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("event_search_clear_search_record", "privacy_install");
        history.fragment.searchCallback.onHistoryChanged(null);
        history.fragment.history = null;
        history.fragment.historyAdapter.notifyDataSetChanged();
    }
}
