/*
 * A Parcelable wrapper around the service-side DAUser that exposes its imei, androidId, adid,
 * macAddress and bluetoothAddress values. Parceling delegates entirely to the inner type's
 * writeToParcel and CREATOR, so the wire layout is the inner object's own. wrap returns null for
 * null input.
 */
package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DAUser implements Parcelable {

    public static final Creator<DAUser> CREATOR = new Creator<DAUser>() {
        @Override
        public DAUser createFromParcel(Parcel source) {
            return new DAUser(source);
        }

        @Override
        public DAUser[] newArray(int size) {
            return new DAUser[size];
        }
    };
    private com.zenralix.doubleagent.service.DAUser user;

    private DAUser(com.zenralix.doubleagent.service.DAUser user) {
        this.user = user;
    }

    protected DAUser(Parcel in) {
        // Reading uses the inner CREATOR, to match writeToParcel, which writes only the inner
        // object.
        this.user = com.zenralix.doubleagent.service.DAUser.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        user.writeToParcel(dest, flags);
    }

    /**
     * Each getter reads the wrapped object on every call and returns whatever it holds, including
     * null.
     */
    public final String getImei() {
        return user.imei;
    }

    public final String getAndroidId() {
        return user.androidId;
    }

    public static DAUser wrap(com.zenralix.doubleagent.service.DAUser user) {
        return user == null ? null : new DAUser(user);
    }

    public final String getAdid() {
        return user.adid;
    }

    public final String getMacAddress() {
        return user.macAddress;
    }

    public final String getBluetoothAddress() {
        return user.bluetoothAddress;
    }
}
