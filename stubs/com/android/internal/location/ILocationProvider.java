// Stand-in for the hidden framework binder interface com.android.internal.location.ILocationProvider
// (Android 4.4 to 9), which android-all 15 no longer has; only the calls the app makes, with the
// platform's transaction codes.
package com.android.internal.location;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.WorkSource;

public interface ILocationProvider extends IInterface {
    void setRequest(ProviderRequest request, WorkSource ws) throws RemoteException;

    int getStatus(Bundle extras) throws RemoteException;

    long getStatusUpdateTime() throws RemoteException;

    boolean sendExtraCommand(String command, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements ILocationProvider {
        static final String DESCRIPTOR = "com.android.internal.location.ILocationProvider";
        static final int TRANSACTION_setRequest = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getStatusUpdateTime = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendExtraCommand = IBinder.FIRST_CALL_TRANSACTION + 6;

        public static ILocationProvider asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILocationProvider) {
                return (ILocationProvider) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements ILocationProvider {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setRequest(ProviderRequest request, WorkSource ws) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeOptional(data, request);
                    writeOptional(data, ws);
                    remote.transact(TRANSACTION_setRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus(Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatus, data, reply, 0);
                    reply.readException();
                    int status = reply.readInt();
                    if (reply.readInt() != 0) {
                        extras.readFromParcel(reply);
                    }
                    return status;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getStatusUpdateTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatusUpdateTime, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean sendExtraCommand(String command, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    writeOptional(data, extras);
                    remote.transact(TRANSACTION_sendExtraCommand, data, reply, 0);
                    reply.readException();
                    boolean handled = reply.readInt() != 0;
                    if (reply.readInt() != 0 && extras != null) {
                        extras.readFromParcel(reply);
                    }
                    return handled;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static void writeOptional(Parcel data, android.os.Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
