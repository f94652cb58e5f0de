package com.zenralix.parallel.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Click on a list row: the adapter, the row's position in it and the clicked view.
 */
public interface OnListItemClickListener {
    void onItemClick(RecyclerView.Adapter adapter, int position, View view);
}
