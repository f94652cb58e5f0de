package com.zenralix.parallel.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the install table (AppInstallProvider's app_install): an app being added to the
 * space, with its download, type and status.
 */
public class AppInstallInfo implements Parcelable {
    private long downloadId;
    private String packageName;
    private String iconUrl;
    private String packageLabel;
    private int installType;
    private int installStatus;
    private boolean deleted;

    AppInstallInfo() {
    }

    protected AppInstallInfo(Parcel in) {
        this.downloadId = in.readLong();
        this.packageName = in.readString();
        this.iconUrl = in.readString();
        this.packageLabel = in.readString();
        this.installType = in.readInt();
        this.installStatus = in.readInt();
        this.deleted = in.readByte() != 0;
    }

    public static final Creator<AppInstallInfo> CREATOR = new Creator<AppInstallInfo>() {
        @Override
        public AppInstallInfo createFromParcel(Parcel in) {
            return new AppInstallInfo(in);
        }

        @Override
        public AppInstallInfo[] newArray(int size) {
            return new AppInstallInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.downloadId);
        dest.writeString(this.packageName);
        dest.writeString(this.iconUrl);
        dest.writeString(this.packageLabel);
        dest.writeInt(this.installType);
        dest.writeInt(this.installStatus);
        dest.writeByte((byte) (this.deleted ? 1 : 0));
    }

    public long getDownloadId() {
        return this.downloadId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getPackageLabel() {
        return this.packageLabel;
    }

    public int getInstallType() {
        return this.installType;
    }

    public int getInstallStatus() {
        return this.installStatus;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Reads rows of a cursor over the install table; the column indexes are looked up once.
     */
    public static final class Reader {
        private final Cursor cursor;
        private final int downloadId;
        private final int packageName;
        private final int iconUrl;
        private final int packageLabel;
        private final int installType;
        private final int installStatus;
        private final int deleted;

        public Reader(Cursor cursor) {
            this.cursor = cursor;
            this.downloadId = cursor.getColumnIndex("download_id");
            this.packageName = cursor.getColumnIndex("package_name");
            this.iconUrl = cursor.getColumnIndex("icon_url");
            this.packageLabel = cursor.getColumnIndex("package_label");
            this.installType = cursor.getColumnIndex("install_type");
            this.installStatus = cursor.getColumnIndex("install_status");
            this.deleted = cursor.getColumnIndex("deleted");
        }

        /**
         * The row the cursor is on.
         */
        public AppInstallInfo newAppInstallInfo() {
            AppInstallInfo info = new AppInstallInfo();
            info.downloadId = this.cursor.getLong(this.downloadId);
            info.packageName = this.cursor.getString(this.packageName);
            info.iconUrl = this.cursor.getString(this.iconUrl);
            info.packageLabel = this.cursor.getString(this.packageLabel);
            info.installType = this.cursor.getInt(this.installType);
            info.installStatus = this.cursor.getInt(this.installStatus);
            info.deleted = this.cursor.getInt(this.deleted) != 0;
            return info;
        }
    }
}
