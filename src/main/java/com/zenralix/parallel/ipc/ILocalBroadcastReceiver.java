/*
 * Binder interface through which a broadcast is delivered to a receiver in another process, with
 * the single call onReceive as transaction code 1. Stub unpacks the flagged Intent and calls
 * onReceive. Proxy2 packs the Intent the same way and waits for the reply.
 */
package com.zenralix.parallel.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalBroadcastReceiver extends IInterface {
	void onReceive(Intent intent) throws RemoteException;

	public static abstract class Stub extends Binder implements ILocalBroadcastReceiver {
		public Stub() {
			attachInterface(this, "com.zenralix.parallel.ipc.ILocalBroadcastReceiver");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				case 1598968902:
					reply.writeString("com.zenralix.parallel.ipc.ILocalBroadcastReceiver");
					return true;
				case 1: {
					data.enforceInterface("com.zenralix.parallel.ipc.ILocalBroadcastReceiver");
					// The Intent is read only when the preceding int is nonzero, mirroring
					// Proxy2.onReceive.
					this.onReceive(data.readInt() != 0 ? (Intent.CREATOR.createFromParcel(data)) : null);
					reply.writeNoException();
					return true;
				}
			}
			// Any other code goes to Binder.onTransact.
			return super.onTransact(code, data, reply, flags);
		}

		static final class Proxy2 implements ILocalBroadcastReceiver {
			private IBinder remote;

			Proxy2(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public final IBinder asBinder() {
				return remote;
			}

			@Override
			public final void onReceive(Intent intent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zenralix.parallel.ipc.ILocalBroadcastReceiver");
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// flags 0 makes the caller wait until the receiver's onReceive returns or
					// throws.
					remote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
