/*
 * Holds the icon and title views of one permission cell, looked up once by id so that
 * PermissionItemAdapter.bindPermission can fill them.
 */
package com.zenralix.parallel.ui.permission;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.R;

public final class PermissionViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView icon;

    public PermissionViewHolder(final View itemView) {
        super(itemView);
        this.icon = (ImageView) itemView.findViewById(R.id.image_permission);
        this.title = (TextView) itemView.findViewById(R.id.textview_permission);
    }
}
