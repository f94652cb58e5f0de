/*
 * Binds the share targets from AppShareLoader to grid cells in ShareActivity. The constructor
 * copies the given list into its own ArrayList, so later changes to the caller's list do not alter
 * the grid. getView shows outer targets with their label and app icon. Inner targets get a "+"
 * after the label and have their icon drawn in the ParallelIconView instead.
 */
package com.zenralix.parallel.ui.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.share.AppShareLoader.ShareTarget;
import com.zenralix.parallel.widgets.ParallelIconView;

import java.util.ArrayList;
import java.util.List;

public final class ShareTargetAdapter extends BaseAdapter {
    private List<ShareTarget> targets;
    private Context context;

    public ShareTargetAdapter(Context context, List<ShareTarget> targets) {
        super();
        this.context = context;
        if (this.targets == null) {
            this.targets = new ArrayList<>();
            this.targets.clear();
        }
        this.targets.addAll(targets);
    }

    @Override
    public final int getCount() {
        return targets.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself, not the target; ShareActivity looks targets up by position
        // in its own list.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on every call instead of reusing convertView; with attachToRoot
        // false, the parent only supplies layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.share_target_item, parent, false);
        TextView name = (TextView) view.findViewById(R.id.app_name);
        ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
        ParallelIconView plusIcon = (ParallelIconView) view.findViewById(R.id.plus_icon);
        final ShareTarget shareTarget = targets.get(position);
        name.setText(shareTarget.isOuter ? shareTarget.label : shareTarget.label + "+");
        if (shareTarget.isOuter) {
            plusIcon.setVisibility(View.GONE);
            appIcon.setVisibility(View.VISIBLE);
            shareTarget.setIcon(appIcon);
        } else {
            plusIcon.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the app icon's space, so inner cells keep the same
            // layout as outer ones.
            appIcon.setVisibility(View.INVISIBLE);
            shareTarget.setIcon(plusIcon);
        }
        return view;
    }
}
