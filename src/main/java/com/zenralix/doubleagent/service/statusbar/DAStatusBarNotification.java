/*
 * Holds one notification from an app under a given vuid, its identity fields, a key string built
 * from them, and a Context whose package manager is built for that vuid. Unlike the lock-screen
 * variant it is not parcelable; it keeps a DANotificationManager and hands its cancel requests to
 * it. Instances sort newest first by the Notification's when field, and drawIcon scales any
 * Drawable to a square bitmap.
 */
package com.zenralix.doubleagent.service.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zenralix.doubleagent.service.DANotificationManager;
import com.zenralix.doubleagent.utility.PackageManagerEx;

public class DAStatusBarNotification implements Comparable<DAStatusBarNotification> {

    public static class PluginContextWrapper extends ContextWrapper {

        private PackageManagerEx packageManager;

        public PluginContextWrapper(Context base, int vuid) {
            super(base);
            packageManager = new PackageManagerEx(base, vuid);
        }

        @Override
        public PackageManager getPackageManager() {
            return this.packageManager;
        }
    }

    private DANotificationManager manager;
    private String key;
    private int vuid;
    private String packageName;
    private int id;
    private String tag;
    private Notification notification;
    private Context context;

    public DAStatusBarNotification(DANotificationManager manager, Context baseContext, int vuid, String packageName, int id, String tag,
            Notification notification) throws PackageManager.NameNotFoundException {
        this.manager = manager;
        this.vuid = vuid;
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.notification = notification;
        // Built from the base context for this vuid; its getPackageManager returns the
        // PackageManagerEx instead of the base context's package manager.
        context = new PluginContextWrapper(baseContext, vuid);

        key = key();
    }

    private String key() {
        // Uses the same format as the lock-screen variant, so vuid 3, package "pkg.a", id 7 and
        // tag "t" give "3|pkg.a|7|t" in both classes.
        return String.format("%d|%s|%d|%s", vuid, packageName, id, tag);
    }

    public int getVUid() {
        return vuid;
    }
    
    public String getPackageName() {
        return packageName;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public Notification getNotification() {
        return notification;
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public boolean isOngoing() {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    public boolean isClearable() {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0
                && (notification.flags & Notification.FLAG_NO_CLEAR) == 0;
    }

    public boolean isAutoCancel() {
        return (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
    }

    /**
     * Only a clearable notification is passed to the manager; an ongoing or no-clear one is left
     * alone and false is returned. A true result means the request was handed over, not that it
     * succeeded.
     */
    public boolean cancel() {
        boolean ret = false;
        if (isClearable()) {
            manager.handleCancel(vuid, packageName, id, tag);
            ret = true;
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Drawable getSmallIconMNC() {
        return notification.getSmallIcon().loadDrawable(context);
    }

    @SuppressWarnings("deprecation")
    private Drawable getSmallIconICS() {
        return context.getResources().getDrawable(notification.icon);
    }

    /**
     * Uses the same three paths as the lock-screen copy: a BitmapDrawable's bitmap is reused or
     * scaled, a drawable with a positive intrinsic size is rendered at that size and then scaled,
     * and one with no intrinsic size is drawn directly at dimen by dimen.
     */
    public static Bitmap drawIcon(Drawable icon, int dimen) {
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
            if (bitmap.getWidth() != dimen || bitmap.getHeight() != dimen) {
                bitmap = Bitmap.createScaledBitmap(bitmap, dimen, dimen, true);
            }
        } else if (icon.getIntrinsicHeight() > 0 && icon.getIntrinsicWidth() > 0) {
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(canvas);
            if (bitmap.getWidth() != dimen || bitmap.getHeight() != dimen) {
                bitmap = Bitmap.createScaledBitmap(bitmap, dimen, dimen, true);
            }
        } else {
            bitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(canvas);
        }
        return bitmap;
    }

    /*
     * 按时间从后到前排序
     */
    @Override
    public int compareTo(DAStatusBarNotification another) {
        // Larger when values sort first: if this is 2000 and another is 1000 the result is -1, so
        // a sorted list starts with the newest.
        long timestamp = getNotification().when;
        long anotherTimestamp = another.getNotification().when;
        if (anotherTimestamp < timestamp) {
            return -1;
        } else if (anotherTimestamp == timestamp) {
            return 0;
        } else { // anotherTimestamp > timestamp
            return 1;
        }
    }
}
