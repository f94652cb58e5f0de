package com.zenralix.mdremote.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the package-parser cache gives back for one APK: its package info or its application info,
 * whichever was asked for; the other stays null.
 */
public class ParserObject implements Parcelable {

    public static final Creator<ParserObject> CREATOR = new Creator<ParserObject>() {
        @Override
        public ParserObject createFromParcel(Parcel in) {
            ParserObject object = new ParserObject();
            object.packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
            object.applicationInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
            return object;
        }

        @Override
        public ParserObject[] newArray(int size) {
            return new ParserObject[size];
        }
    };

    public PackageInfo packageInfo;
    public ApplicationInfo applicationInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(packageInfo, flags);
        dest.writeParcelable(applicationInfo, flags);
    }
}
