/*
 * Base type for one entry in a status bar notification list; create picks the API 21+
 * implementation or the older one. Items sort newest first by the when time of their notification.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.parallel.service.statusbar.ics.IcsStatusBarItem;
import com.zenralix.parallel.service.statusbar.lollipop.LollipopStatusBarItem;

public abstract class StatusBarItem implements Comparable {
    public abstract DAStatusBarNotification getStatusBarNotification();

    public abstract View getView();

    public abstract boolean matchesNotification(DAStatusBarNotification notification);

    public abstract String getPackageName();

    /**
     * Sorts in descending order of when. If this item's when is 2000 and the other's is 1000, the
     * result is -1 and this item sorts first. An item without a notification uses the current
     * time, so it ranks as newest; each side reads the clock separately.
     */
    public int compareWhen(StatusBarItem statusBarItem) {
        long thisWhen;
        long thatWhen;
        DAStatusBarNotification thisSBN = getStatusBarNotification();
        if (thisSBN == null) {
            thisWhen = System.currentTimeMillis();
        } else {
            thisWhen = thisSBN.getNotification().when;
        }
        DAStatusBarNotification thatSBN = statusBarItem.getStatusBarNotification();
        if (thatSBN == null) {
            thatWhen = System.currentTimeMillis();
        } else {
            thatWhen = thatSBN.getNotification().when;
        }
        return thatWhen < thisWhen ? -1 : thatWhen == thisWhen ? 0 : 1;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a StatusBarItem.
        return compareWhen((StatusBarItem) o);
    }

    public static StatusBarItem create(Context context, ViewGroup parent, boolean hideIcons) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new LollipopStatusBarItem(context, parent, hideIcons);
        }
        return new IcsStatusBarItem(context, parent, hideIcons);
    }
}
