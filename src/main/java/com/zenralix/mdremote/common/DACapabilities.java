/*
 * A Parcelable wrapper that carries the client-side DACapabilities across processes under this
 * package's type name. Writing and reading both delegate to the wrapped type, so the bytes on the
 * wire are exactly the inner object's own parcel format. wrap returns null for null input.
 */
package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DACapabilities implements Parcelable {

    public static final Creator<DACapabilities> CREATOR = new Creator<DACapabilities>() {
        @Override
        public DACapabilities createFromParcel(Parcel source) {
            return new DACapabilities(source);
        }

        @Override
        public DACapabilities[] newArray(int size) {
            return new DACapabilities[size];
        }
    };
    private com.zenralix.doubleagent.client.DACapabilities capabilities;

    static {
        new DACapabilities(com.zenralix.doubleagent.client.DACapabilities.DEFAULT);
    }

    private DACapabilities(com.zenralix.doubleagent.client.DACapabilities capabilities) {
        this.capabilities = capabilities;
    }

    protected DACapabilities(Parcel in) {
        // Reading uses the inner CREATOR so that it mirrors writeToParcel, which writes nothing
        // but the inner object.
        this.capabilities = com.zenralix.doubleagent.client.DACapabilities.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        capabilities.writeToParcel(dest, flags);
    }

    /**
     * The wrapper keeps a reference to the given object rather than a copy.
     */
    public static DACapabilities wrap(com.zenralix.doubleagent.client.DACapabilities capabilities) {
        return capabilities == null ? null : new DACapabilities(capabilities);
    }
}
