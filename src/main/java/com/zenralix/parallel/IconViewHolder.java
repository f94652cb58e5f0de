/*
 * View holder that looks up the app_icon ParallelIconView once, when the holder is created, so
 * that binding can set the image directly.
 */
package com.zenralix.parallel;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenralix.parallel.widgets.ParallelIconView;

public final class IconViewHolder extends RecyclerView.ViewHolder {
    public ParallelIconView icon;

    public IconViewHolder(final View view) {
        super(view);
        this.icon = (ParallelIconView) view.findViewById(R.id.app_icon);
    }
}
