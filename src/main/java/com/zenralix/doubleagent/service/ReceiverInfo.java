/*
 * Pairs a receiver's ActivityInfo with its IntentFilters so that both travel through a Parcel as
 * one value.
 */
package com.zenralix.doubleagent.service;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class ReceiverInfo implements Parcelable {
    public ActivityInfo receiver;
    public IntentFilter[] intentFilters;

    public ReceiverInfo() {
    }

    /**
     * The leading int is the presence marker written by writeToParcel. A 0 leaves receiver null,
     * and any other value means an ActivityInfo follows.
     */
    protected ReceiverInfo(Parcel in) {
        if (in.readInt() != 0)
            receiver = ActivityInfo.CREATOR.createFromParcel(in);
        intentFilters = in.createTypedArray(IntentFilter.CREATOR);
    }

    public static final Creator<ReceiverInfo> CREATOR = new Creator<ReceiverInfo>() {
        @Override
        public ReceiverInfo createFromParcel(Parcel in) {
            return new ReceiverInfo(in);
        }

        @Override
        public ReceiverInfo[] newArray(int size) {
            return new ReceiverInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (receiver != null) {
            dest.writeInt(1);
            receiver.writeToParcel(dest, flags);
        } else
            dest.writeInt(0);
        // createTypedArray on the read side matches this call, and a null array round-trips as
        // null.
        dest.writeTypedArray(intentFilters, flags);
    }
}
