/*
 * Declares a Binder interface that adds no calls beyond asBinder. The Stub registers itself under
 * the descriptor and answers only the descriptor query. asInterface returns the local Stub for an
 * in-process binder, or wraps a remote binder in Proxy2, which only returns that binder.
 */
package com.zenralix.parallel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ObjectWrapper extends IInterface {
  abstract class Stub extends Binder implements ObjectWrapper {
    public Stub() {
      this.attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
    }

    public static ObjectWrapper asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
        return iInterface != null && iInterface instanceof ObjectWrapper ? (ObjectWrapper)iInterface : new Proxy2(binder);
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
        // Replies to this code with the descriptor string; every other code goes to
        // Binder.onTransact, since the interface defines no transactions.
        case 1598968902:
          reply.writeString("com.google.android.gms.dynamic.IObjectWrapper");
          break;
        default:
          result = super.onTransact(code, data, reply, flags);
          break;
      }

      return result;
    }

    static final class Proxy2 implements ObjectWrapper {
      private IBinder remote;

      Proxy2(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return this.remote;
      }
    }
  }
}
