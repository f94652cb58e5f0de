package com.zenralix.parallel.service.statusbar.viewer;

import android.app.Activity;

/**
 * Closes the host activity once the notification list has no rows left. Otherwise it does nothing.
 */
final class NotificationListFragment$2 implements Runnable {
    private NotificationListFragment fragment;
    private Activity activity;

    NotificationListFragment$2(NotificationListFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.fragment.adapter.getItemCount() == 0) {
            this.activity.finish();
        }
    }
}
