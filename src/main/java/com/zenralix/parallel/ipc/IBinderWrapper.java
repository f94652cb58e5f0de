package com.zenralix.parallel.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a binder in a Bundle between the app's processes.
 */
public final class IBinderWrapper implements Parcelable {
    public static final Creator<IBinderWrapper> CREATOR = new Creator<IBinderWrapper>() {
        @Override
        public IBinderWrapper createFromParcel(Parcel source) {
            return new IBinderWrapper(source.readStrongBinder());
        }

        @Override
        public IBinderWrapper[] newArray(int size) {
            return new IBinderWrapper[size];
        }
    };
    private final IBinder binder;

    public IBinderWrapper(IBinder binder) {
        this.binder = binder;
    }

    public final IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }
}
