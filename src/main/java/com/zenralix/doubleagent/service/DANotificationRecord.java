/*
 * Parcelable record of the id and tag a notification was posted under, plus the last Notification,
 * so it can be passed across processes; equality and hashing depend only on id and tag.
 */
package com.zenralix.doubleagent.service;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class DANotificationRecord implements Parcelable {
    public int id;
    public String tag;
    public Notification notification;

    public DANotificationRecord(int id, String tag) {
        this.id = id;
        this.tag = tag;
        notification = null;
    }

    protected DANotificationRecord(Parcel in) {
        id = in.readInt();
        tag = in.readString();
        // A leading int flag says whether a Notification follows, matching the write order in
        // writeToParcel: id, tag, flag, then the notification.
        if (in.readInt() != 0) {
            notification = Notification.CREATOR.createFromParcel(in);
        }
    }

    public static final Creator<DANotificationRecord> CREATOR = new Creator<DANotificationRecord>() {
        @Override
        public DANotificationRecord createFromParcel(Parcel in) {
            return new DANotificationRecord(in);
        }

        @Override
        public DANotificationRecord[] newArray(int size) {
            return new DANotificationRecord[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o instanceof DANotificationRecord) {
            if (id == ((DANotificationRecord) o).id && TextUtils.equals(tag, ((DANotificationRecord) o).tag)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Adds the tag's hash to the id, with a null tag adding nothing, which stays consistent
        // with equals comparing tags through TextUtils.equals.
        int result = id;
        if (tag != null) {
            result += tag.hashCode();
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(tag);
        if (notification != null) {
            parcel.writeInt(1);
            notification.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
    }
}
