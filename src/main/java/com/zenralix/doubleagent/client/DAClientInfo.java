/*
 * Pairs a process id with a client's Binder interface so both can cross processes inside a Bundle,
 * as registerClient sends them. A null client is written as a zero marker and read back as null.
 */
package com.zenralix.doubleagent.client;

import android.os.Parcel;
import android.os.Parcelable;

public class DAClientInfo implements Parcelable {

    public int pid;
    public IDAClient client;

    public DAClientInfo(int pid, IDAClient client) {
        this.pid = pid;
        this.client = client;
    }

    protected DAClientInfo(Parcel in) {
        pid = in.readInt();
        // A marker of 1 means a strong Binder follows, which asInterface wraps back into an
        // IDAClient.
        if (in.readInt() != 0) {
            client = IDAClient.Stub.asInterface(in.readStrongBinder());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        // A non-zero marker tells the Parcel constructor to read the Binder that follows.
        if (client != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(client.asBinder());
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<DAClientInfo> CREATOR = new Creator<DAClientInfo>() {
        @Override
        public DAClientInfo createFromParcel(Parcel in) {
            return new DAClientInfo(in);
        }

        @Override
        public DAClientInfo[] newArray(int size) {
            return new DAClientInfo[size];
        }
    };
}
