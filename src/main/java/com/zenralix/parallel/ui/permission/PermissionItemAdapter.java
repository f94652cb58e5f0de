/*
 * Shows permissions as icon-and-title cells in a RecyclerView. setItems stores whatever
 * PermissionUtils.filterOnePerGroup returns for the given list and redraws. onCreateViewHolder
 * inflates view_permission_item into a PermissionViewHolder. onBindViewHolder passes each
 * permission string to the static bindPermission, which SystemSetPermissionGuideActivity also
 * calls directly when it lays out cells without a RecyclerView.
 */
package com.zenralix.parallel.ui.permission;

import android.Manifest;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public final class PermissionItemAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<String> items;
    private LayoutInflater inflater;

    @Override
    public final int getItemCount() {
        // A null list counts as empty, so the RecyclerView gets zero rows instead of a
        // NullPointerException.
        return (this.items == null ? 0 : this.items.size());
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int index) {
        // The cast holds because onCreateViewHolder is the one place this adapter creates holders.
        PermissionItemAdapter.bindPermission((PermissionViewHolder) holder, this.items.get(index));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // No parent is passed to inflate, so the layout manager gives each row default layout
        // params when it adds the row.
        return new PermissionViewHolder(this.inflater.inflate(R.layout.view_permission_item, null));
    }

    public PermissionItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        // The inflater is built once from the given context and reused for every row.
        this.inflater = LayoutInflater.from(this.context);
    }

    public final void setItems(final List<String> items) {
        // Null input is ignored, which leaves the current list and the rows on screen unchanged.
        if ((items != null)) {
            this.items = PermissionUtils.filterOnePerGroup(items);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Maps one permission to an icon and a title. For example, CAMERA sets permission_icon_photo
     * and guide_permission_camera_desc. Null or empty strings, and permissions not matched below,
     * return without touching the holder, so a reused holder keeps its old content.
     */
    public static void bindPermission(final PermissionViewHolder holder, String permission) {
        if ((TextUtils.isEmpty(permission))) return;
        if ((TextUtils.equals(permission, Manifest.permission.SEND_SMS))) {
            holder.icon.setImageResource(R.drawable.guide_sms);
            holder.title.setText(R.string.guide_permission_call_sms);
        } else if ((TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO))) {
            holder.icon.setImageResource(R.drawable.permission_icon_store);
            holder.title.setText(R.string.guide_permission_record_desc);
        } else if ((TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            holder.icon.setImageResource(R.drawable.guide_storage);
            holder.title.setText(R.string.guide_permission_write_desc);
        } else if ((TextUtils.equals(permission, Manifest.permission.ACCESS_FINE_LOCATION))) {
            holder.icon.setImageResource(R.drawable.guide_location);
            holder.title.setText(R.string.guide_permission_call_location);
        } else if ((TextUtils.equals(permission, Manifest.permission.BODY_SENSORS))) {
            holder.icon.setImageResource(R.drawable.permission_icon_sensors);
            holder.title.setText(R.string.guide_permission_bodyssensors_desc);
        } else if ((TextUtils.equals(permission, Manifest.permission.CAMERA))) {
            holder.icon.setImageResource(R.drawable.permission_icon_photo);
            holder.title.setText(R.string.guide_permission_camera_desc);
        } else if ((TextUtils.equals(permission, Manifest.permission.WRITE_CALENDAR))) {
            holder.icon.setImageResource(R.drawable.permission_icon_calendar);
            holder.title.setText(R.string.guide_permission_cal_desc);
        } else if ((TextUtils.equals(permission, Manifest.permission.READ_PHONE_STATE))) {
            holder.icon.setImageResource(R.drawable.guide_sim);
            holder.title.setText(R.string.guide_permission_phone_desc);
        } else if ((TextUtils.equals(permission, Manifest.permission.WRITE_CONTACTS))) {
            holder.icon.setImageResource(R.drawable.permission_icon_contact);
            holder.title.setText(R.string.guide_permission_contact_desc);
        }
    }
}
