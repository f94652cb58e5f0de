/*
 * Describes one download: its download id, the owning package, and an optional notification target
 * package, class and extras string. The Parcel constructor reads the fields in the order
 * writeToParcel writes them, and this order is also the record format inside the download config
 * file.
 */
package com.zenralix.doubleagent.service;

import android.os.Parcel;
import android.os.Parcelable;

public class DADownloadRequest implements Parcelable {
    public long id;
    public String packageName;

    public String notificationPkg;
    public String notificationClass;
    public String notificationextras;

    /**
     * Leaves id at 0 and every string null, for the caller to fill in.
     */
    public DADownloadRequest() {

    }

    public DADownloadRequest(Parcel in) {
        id = in.readLong();
        packageName = in.readString();
        notificationPkg = in.readString();
        notificationClass = in.readString();
        notificationextras = in.readString();
    }

    public static final Creator<DADownloadRequest> CREATOR = new Creator<DADownloadRequest>() {
        @Override
        public DADownloadRequest createFromParcel(Parcel in) {
            return new DADownloadRequest(in);
        }

        @Override
        public DADownloadRequest[] newArray(int size) {
            return new DADownloadRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(packageName);
        dest.writeString(notificationPkg);
        dest.writeString(notificationClass);
        dest.writeString(notificationextras);
    }
}
