package com.zenralix.parallel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an app's icon was on the home screen, so the launch screen can grow its icon from there.
 */
public class AppTransitionData implements Parcelable {
    public String packageName;
    public int thumbnailLeft;
    public int thumbnailTop;
    public int thumbnailWidth;
    public int thumbnailHeight;

    public AppTransitionData(String packageName, int thumbnailLeft, int thumbnailTop, int thumbnailWidth, int thumbnailHeight) {
        this.packageName = packageName;
        this.thumbnailLeft = thumbnailLeft;
        this.thumbnailTop = thumbnailTop;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    protected AppTransitionData(Parcel in) {
        this(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public static final Creator<AppTransitionData> CREATOR = new Creator<AppTransitionData>() {
        @Override
        public AppTransitionData createFromParcel(Parcel in) {
            return new AppTransitionData(in);
        }

        @Override
        public AppTransitionData[] newArray(int size) {
            return new AppTransitionData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeInt(this.thumbnailLeft);
        dest.writeInt(this.thumbnailTop);
        dest.writeInt(this.thumbnailWidth);
        dest.writeInt(this.thumbnailHeight);
    }
}
