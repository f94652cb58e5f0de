/*
 * A Binder interface with two notification callbacks, written in the AIDL stub-and-proxy pattern.
 * A caller gets a listener through Stub.asInterface: a local implementation if one is registered,
 * otherwise a Proxy2 that packs each call into a transaction. On the receiving side, onTransact
 * unpacks code 1 as one nullable notification and code 2 as a typed list, then calls the matching
 * method. Both ends must agree on the descriptor string and on the two codes.
 */
package com.zenralix.mdremote.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.statusbar.DALockScreenStatusBarNotification;

import java.util.List;

public interface LockScreenNotificationListener extends IInterface {

    abstract class Stub extends Binder implements LockScreenNotificationListener {

        /**
         * A null binder gives null. queryLocalInterface returns an object only if one was
         * registered under this descriptor in this process; otherwise the binder is wrapped in
         * Proxy2.
         */
        public static LockScreenNotificationListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.zenralix.mdremote.common.ILockScreenNotificationListener");
            if (((iin != null) && (iin instanceof LockScreenNotificationListener))) {
                return ((LockScreenNotificationListener) iin);
            }
            return new Proxy2(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is the framework's descriptor query, answered with the same string the
                // proxy writes as its token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.zenralix.mdremote.common.ILockScreenNotificationListener");
                    return true;
                }
                case 1: {
                    // enforceInterface throws SecurityException if the token Proxy2 wrote first
                    // does not match this descriptor.
                    data.enforceInterface("com.zenralix.mdremote.common.ILockScreenNotificationListener");
                    DALockScreenStatusBarNotification _arg0;
                    // This int is a null flag written by Proxy2: 0 means null, and any other value
                    // means a notification follows in the parcel.
                    if (data.readInt() != 0) {
                        _arg0 = DALockScreenStatusBarNotification.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onNotificationPosted(_arg0);
                    // Written after the callback returns, so the caller's readException sees
                    // success.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.zenralix.mdremote.common.ILockScreenNotificationListener");
                    List<DALockScreenStatusBarNotification> _arg00;
                    // If the sender wrote a null list, createTypedArrayList returns null, so
                    // onNotificationsPosted can receive null.
                    _arg00 = data.createTypedArrayList(DALockScreenStatusBarNotification.CREATOR);
                    this.onNotificationsPosted(_arg00);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy2 implements LockScreenNotificationListener {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onNotificationPosted(DALockScreenStatusBarNotification sbn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenralix.mdremote.common.ILockScreenNotificationListener");
                    if (sbn != null) {
                        data.writeInt(1);
                        sbn.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous: this thread waits for the reply, and
                    // readException rethrows any exception the receiver reported.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onNotificationsPosted(List<DALockScreenStatusBarNotification> sbn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenralix.mdremote.common.ILockScreenNotificationListener");
                    // A null list is written as a null marker and arrives as null on the other
                    // side.
                    data.writeTypedList(sbn);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onNotificationPosted(DALockScreenStatusBarNotification sbn) throws RemoteException;

    void onNotificationsPosted(List<DALockScreenStatusBarNotification> sbn) throws RemoteException;
}
