package com.zenralix.parallel.service.statusbar.ics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.parallel.StatusBarItem;

/**
 * One row of the aggregated notification list: the clone app's icon (unless icons are hidden)
 * beside the notification's own content view, built in the clone's context.
 */
public class IcsStatusBarItem extends StatusBarItem {
    private final LinearLayout row;
    private final ImageView iconView;
    private final FrameLayout contentFrame;
    private final ViewGroup parent;
    private DAStatusBarNotification notification;

    public IcsStatusBarItem(Context context, ViewGroup parent, boolean hideIcons) {
        this.parent = parent;
        this.row = new LinearLayout(context);
        this.row.setOrientation(LinearLayout.HORIZONTAL);
        this.iconView = new ImageView(context);
        this.iconView.setVisibility(hideIcons ? View.GONE : View.VISIBLE);
        this.contentFrame = new FrameLayout(context);
        this.row.addView(this.iconView);
        this.row.addView(this.contentFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    /** Shows the given notification in this row. */
    public void bind(DAStatusBarNotification sbn) {
        this.notification = sbn;
        this.contentFrame.removeAllViews();
        this.iconView.setImageDrawable(sbn.getContext().getApplicationInfo().loadIcon(sbn.getContext().getPackageManager()));
        if (sbn.getNotification().contentView != null) {
            this.contentFrame.addView(sbn.getNotification().contentView.apply(sbn.getContext(), this.parent));
        }
    }

    @Override
    public DAStatusBarNotification getStatusBarNotification() {
        return this.notification;
    }

    @Override
    public View getView() {
        return this.row;
    }

    @Override
    public boolean matchesNotification(DAStatusBarNotification sbn) {
        return this.notification != null && sbn != null && this.notification.getKey().equals(sbn.getKey());
    }

    @Override
    public String getPackageName() {
        return this.notification == null ? null : this.notification.getPackageName();
    }
}
