package com.zenralix.parallel.service.statusbar.ics;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.parallel.StatusBarItem;

/**
 * One row of the aggregated notification list: the clone app's icon (unless icons are hidden)
 * beside the notification's own content view, built in the clone's context. A tap opens the
 * notification as the status bar does: its content intent is sent, and an auto-cancel one is
 * cancelled in the engine.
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
        this.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open();
            }
        });
    }

    private void open() {
        PendingIntent intent = this.notification.getNotification().contentIntent;
        try {
            if (intent != null) {
                intent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        if (this.notification.isAutoCancel()) {
            this.notification.cancel();
        }
    }

    /** Shows the given notification in this row. */
    public void bind(DAStatusBarNotification sbn) {
        this.notification = sbn;
        this.contentFrame.removeAllViews();
        this.iconView.setImageDrawable(sbn.getContext().getApplicationInfo().loadIcon(sbn.getContext().getPackageManager()));
        // A notification built with a Builder since Android 7 carries no content view; the
        // Builder's own one shows its icon, title and text.
        RemoteViews content = sbn.getNotification().contentView;
        if (content == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            content = Notification.Builder.recoverBuilder(sbn.getContext(), sbn.getNotification()).createContentView();
        }
        if (content != null) {
            this.contentFrame.addView(content.apply(sbn.getContext(), this.parent));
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
