/*
 * Recycler adapter that shows each item as an app icon, casting every item to PackageInfo when
 * binding. Holders are IconViewHolder instances inflated from the app_icon_item layout. The
 * highlighted flag starts true, so icons get the highlight background unless it is turned off.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zenralix.parallel.utility.BaseItemAdapter;
import com.zenralix.parallel.utility.ViewUtils;

public final class AppIconAdapter extends BaseItemAdapter {
    private boolean highlighted = true;

    public AppIconAdapter(final Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final IconViewHolder iconViewHolder = (IconViewHolder) holder;
        final Drawable icon = ViewUtils.getAppIcon((PackageInfo) getItem(position));
        iconViewHolder.icon.setImageDrawable(icon);
        if (this.highlighted) {
            iconViewHolder.icon.setBackgroundResource(R.drawable.bg_app_icon_highlight);
        } else {
            // Resource id 0 removes the background, so a recycled holder does not keep a highlight
            // from an earlier bind.
            iconViewHolder.icon.setBackgroundResource(0);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new IconViewHolder(this.inflater.inflate(R.layout.app_icon_item, null));
    }
}
