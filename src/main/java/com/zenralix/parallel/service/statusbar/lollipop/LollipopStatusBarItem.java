package com.zenralix.parallel.service.statusbar.lollipop;

import android.content.Context;
import android.view.ViewGroup;

import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.parallel.service.statusbar.ics.IcsStatusBarItem;

/**
 * The row as on Android 5.0 and later, where a notification carries its accent color: the row's
 * background takes that color when the notification sets one.
 */
public class LollipopStatusBarItem extends IcsStatusBarItem {
    public LollipopStatusBarItem(Context context, ViewGroup parent, boolean hideIcons) {
        super(context, parent, hideIcons);
    }

    @Override
    public void bind(DAStatusBarNotification sbn) {
        super.bind(sbn);
        if (sbn.getNotification().color != 0) {
            getView().setBackgroundColor(sbn.getNotification().color);
        }
    }
}
