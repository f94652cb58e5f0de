/*
 * Defines a Binder interface of four calls about an advertising id and a tracking-limited flag,
 * with a Stub for the serving side and Proxy2 for callers. asInterface returns the Stub itself
 * when the binder is local, and otherwise wraps it in Proxy2. Proxy2 writes the interface token
 * and arguments into a Parcel, calls transact with a code from 1 to 4, then reads an exception
 * header and the result. onTransact checks the token, reads arguments in the same order, calls the
 * implementation and writes the reply, so both sides must keep codes, argument order and types in
 * step.
 */
package com.zenralix.parallel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AdvertisingIdService2 extends IInterface {
    String getAdvertisingId() throws RemoteException;
    boolean isAdTrackingLimited(boolean limited) throws RemoteException;
    String generateAdvertisingId(String value) throws RemoteException;
    void setAdTrackingLimited(String value, boolean limited) throws RemoteException;

  abstract class Stub extends Binder implements AdvertisingIdService2 {
        /**
         * Every token Proxy2 writes and onTransact checks is this same string; a mismatch makes
         * enforceInterface throw.
         */
        private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * These codes must match the literal numbers Proxy2 passes to transact: 1 get id, 2
     * is-limited, 3 generate, 4 set.
     */
    static final int TRANSACTION_getAdvertisingId = 1;
    static final int TRANSACTION_isAdTrackingLimited = 2;
    static final int TRANSACTION_generateAdvertisingId = 3;
    static final int TRANSACTION_setAdTrackingLimited = 4;

    public Stub() {
      // Registering under the descriptor lets queryLocalInterface on this binder return this
      // object, so in-process callers skip Proxy2.
      this.attachInterface(this, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public static AdvertisingIdService2 asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // A local interface of another type still falls through to Proxy2, so calls then go
        // through transact.
        return iInterface != null && iInterface instanceof AdvertisingIdService2 ? (AdvertisingIdService2)iInterface : new Proxy2(binder);
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean result = true;
      switch (code){
        case TRANSACTION_getAdvertisingId:
          data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          String advertisingId = this.getAdvertisingId();
          reply.writeNoException();
          reply.writeString(advertisingId);
          break;
        case TRANSACTION_isAdTrackingLimited:
          data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          // Booleans travel as ints: any non-zero value reads as true, and the reply writes 1 or
          // 0.
          boolean adTrackingLimited = this.isAdTrackingLimited(0 != data.readInt());
          reply.writeNoException();
          reply.writeInt(adTrackingLimited ? 1 : 0 );
          break;
        case TRANSACTION_generateAdvertisingId:
          data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          String id = this.generateAdvertisingId(data.readString());
          reply.writeNoException();
          reply.writeString(id);
          break;
        case TRANSACTION_setAdTrackingLimited:
          data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          // The string is read before the int because Proxy2.setAdTrackingLimited writes them in
          // that order; reordering either side misreads the parcel. Only the exception header is
          // written back.
          this.setAdTrackingLimited(data.readString(), data.readInt() != 0 ? true : false);
          reply.writeNoException();
          break;
        // For this code the Stub replies with the descriptor string alone, without checking a
        // token or writing an exception header.
        case 1598968902:
          reply.writeString("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          break;
        default:
          // Unknown codes go to Binder.onTransact, and its return value is passed back unchanged.
          result = super.onTransact(code, data, reply, flags);
          break;
      }

      return result;
    }

    static final class Proxy2 implements AdvertisingIdService2 {
      /**
       * The binder given at construction; every call goes through it and asBinder returns it.
       */
      private IBinder remote;

      Proxy2(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return this.remote;
      }

      @Override
      public final String getAdvertisingId() throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, so they are released even
        // when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        String result;
        try {
          _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          this.remote.transact(1, _data, _reply, 0);
          // readException throws any exception the remote side recorded in the reply, before the
          // result is read.
          _reply.readException();
          result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public final boolean isAdTrackingLimited(boolean limited) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        boolean result;
        try {
          _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          _data.writeInt(limited ? 1 : 0);
          this.remote.transact(2, _data, _reply, 0);
          _reply.readException();
          // Any non-zero int in the reply becomes true.
          result = 0 != _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public final String generateAdvertisingId(String s) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        String result;
        try {
          _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          _data.writeString(s);
          this.remote.transact(3, _data, _reply, 0);
          _reply.readException();
          result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public final void setAdTrackingLimited(String s, boolean limited) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          _data.writeString(s);
          _data.writeInt(limited ? 1 : 0);
          // Flags 0 makes this a two-way call that waits for the reply, so readException can
          // report a remote failure even though nothing is returned.
          this.remote.transact(4, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

      }
    }

  }

}
