/*
 * Holds one notification posted by an app under a given vuid, with its identity fields, a Context
 * whose package manager is built for that vuid, and a post time, and can travel through a Parcel.
 * The identity is reduced to a key string built from vuid, package, id and tag, which the
 * lock-screen service uses as its map key. The flag helpers read the raw Notification flags, so
 * the service can decide what clearAll and systemCancel may drop. drawIcon turns any Drawable into
 * a square bitmap of a requested size.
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
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.utility.PackageManagerEx;

public class DALockScreenStatusBarNotification implements Parcelable {

    /**
     * Wraps a base Context but answers getPackageManager with a PackageManagerEx created for the
     * given vuid, so code holding this context gets that object instead of the base one.
     */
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

    private String key;
    private int vuid;
    private String packageName;
    private int id;
    private String tag;
    private Notification notification;
    private Context context;
    /**
     * Milliseconds since the epoch when this object was built, not the Notification's own when
     * field; it survives parceling.
     */
    private long postTime = 0;

    public static final Creator<DALockScreenStatusBarNotification> CREATOR = new Creator<DALockScreenStatusBarNotification>() {
        @Override
        public DALockScreenStatusBarNotification createFromParcel(Parcel in) {
            return new DALockScreenStatusBarNotification(in);
        }

        @Override
        public DALockScreenStatusBarNotification[] newArray(int size) {
            return new DALockScreenStatusBarNotification[size];
        }
    };

    public DALockScreenStatusBarNotification(Context baseContext, int vuid, String packageName, int id, String tag,
            Notification notification) throws PackageManager.NameNotFoundException {
        this.vuid = vuid;
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.notification = notification;
        // The wrapper is not written to the parcel, so only instances made through this
        // constructor carry a Context; one rebuilt from a Parcel returns null from getContext.
        context = new PluginContextWrapper(baseContext, vuid);

        key = key();
        postTime = System.currentTimeMillis();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected DALockScreenStatusBarNotification(Parcel in) {
        vuid = in.readInt();
        packageName = in.readString();
        id = in.readInt();
        tag = in.readString();
        notification = in.readParcelable(Notification.class.getClassLoader());
        key = in.readString();
        postTime = in.readLong();
    }

    /**
     * For vuid 3, package "pkg.a", id 7 and no tag this yields "3|pkg.a|7|null", because %s prints
     * a null tag as the word null.
     */
    private String key() {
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

    public long getPostTime() {
        return postTime;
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

    @TargetApi(Build.VERSION_CODES.M)
    private Drawable getSmallIconMNC() {
        return notification.getSmallIcon().loadDrawable(context);
    }

    @SuppressWarnings("deprecation")
    private Drawable getSmallIconICS() {
        return context.getResources().getDrawable(notification.icon);
    }

    public static Bitmap drawIcon(Drawable icon, int dimen) {
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            // A bitmap that already has the requested size is returned as is, so the caller shares
            // it with the drawable rather than getting a copy.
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
            // A drawable that reports no intrinsic size, such as a plain color fill returning -1,
            // is drawn straight into a canvas of the target size.
            bitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vuid);
        dest.writeString(packageName);
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeParcelable(notification, flags);
        dest.writeString(key);
        dest.writeLong(postTime);
    }
}
