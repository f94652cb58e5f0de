/*
 * Binder interface for registering remote broadcast receivers and sending Intents across
 * processes. Stub is the server side: onTransact reads each call's arguments from the Parcel in
 * the order Proxy2 wrote them and calls the matching abstract method. Proxy2 is the client side:
 * each method writes the interface token and arguments, calls transact with a numbered code, and
 * reads the reply. Transaction codes 1 to 5 must stay the same in onTransact and Proxy2. A
 * nullable Intent is sent as an int flag, 1 followed by the Intent or 0 for null.
 */
package com.zenralix.parallel.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalBroadcastManager extends IInterface {
	Intent registerReceiver(IBinder receiver, String filter) throws RemoteException;

	void unregisterReceiver(IBinder receiver) throws RemoteException;

	boolean sendBroadcast(Intent intent) throws RemoteException;

	boolean sendBroadcastSync(Intent intent) throws RemoteException;

	void sendBroadcastAsync(Intent intent) throws RemoteException;

	public static abstract class Stub extends Binder implements ILocalBroadcastManager {
		public Stub() {
			// Registers this object under the descriptor so asInterface in the same process finds
			// it through queryLocalInterface and calls it directly, without parceling.
			attachInterface(this, "com.zenralix.parallel.ipc.ILocalBroadcastManager");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * A null binder gives null. A local Stub is returned as is, and any other binder is
		 * wrapped in Proxy2.
		 */
		public static ILocalBroadcastManager asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iin = binder.queryLocalInterface("com.zenralix.parallel.ipc.ILocalBroadcastManager");
			if (iin != null && (iin instanceof ILocalBroadcastManager))
				return ((ILocalBroadcastManager) iin);
			return new Proxy2(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				case 1598968902:
					reply.writeString("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					return true;
				case 1: {
					// Rejects a call whose token differs from the one Proxy2 writes with
					// writeInterfaceToken. The reads that follow must match the proxy's write
					// order.
					data.enforceInterface("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					Intent intent = this.registerReceiver(data.readStrongBinder(), data.readString());
					reply.writeNoException();
					// The flag tells Proxy2.registerReceiver whether an Intent follows it.
					if (intent != null) {
						reply.writeInt(1);
						intent.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					break;
				}
				case 2: {
					data.enforceInterface("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					// A nonzero int means an Intent follows in the Parcel. Otherwise null is
					// passed.
					boolean result = this.sendBroadcast(data.readInt() != 0 ? (Intent.CREATOR
							.createFromParcel(data)) : null);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					break;
				}
				case 3: {
					data.enforceInterface("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					boolean result = this.sendBroadcastSync(data.readInt() != 0 ? (Intent.CREATOR
							.createFromParcel(data)) : null);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					break;
				}
				case 4: {
					data.enforceInterface("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					this.sendBroadcastAsync(data.readInt() != 0 ? (Intent.CREATOR
							.createFromParcel(data)) : null);
					// sendBroadcastAsync still gets a normal reply, because Proxy2 calls transact
					// with flags 0 and waits for it.
					reply.writeNoException();
					break;
				}
				case 5: {
					data.enforceInterface("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					this.unregisterReceiver(data.readStrongBinder());
					reply.writeNoException();
					break;
				}
				default:
					// Unknown codes go to Binder.onTransact.
					return super.onTransact(code, data, reply, flags);
			}
			return true;
		}

		static final class Proxy2 implements ILocalBroadcastManager {
			/**
			 * Binder of the remote Stub. Every call is sent through it.
			 */
			private IBinder remote;

			Proxy2(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public final IBinder asBinder() {
				return remote;
			}

			@Override
			public final Intent registerReceiver(IBinder receiver, String filter)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					data.writeStrongBinder(receiver);
					data.writeString(filter);
					// Code 1 must match case 1 in Stub.onTransact.
					remote.transact(1, data, reply, 0);
					// Rethrows any exception the server wrote before the result is read.
					reply.readException();
					return reply.readInt() != 0 ? (Intent.CREATOR.createFromParcel(reply)) : null;
				} finally {
					// Both parcels are recycled in finally, so they return to the pool even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean sendBroadcast(Intent intent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(2, data, reply, 0);
					reply.readException();
					// The server writes 1 for true and 0 for false.
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean sendBroadcastSync(Intent filter) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					if (filter != null) {
						data.writeInt(1);
						filter.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(3, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void sendBroadcastAsync(Intent filter) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					if (filter != null) {
						data.writeInt(1);
						filter.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void unregisterReceiver(IBinder receiver) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zenralix.parallel.ipc.ILocalBroadcastManager");
					data.writeStrongBinder(receiver);
					// Code 5 matches the unregisterReceiver case in Stub.onTransact.
					remote.transact(5, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
