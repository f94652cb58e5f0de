/*
 * Declares the analytics operations shared across processes, together with the Binder transport
 * for them. Stub is the receiving side: a subclass implements the operations, and onTransact
 * decodes each incoming Parcel by its transaction code and calls the matching one. Stub.Proxy2 is
 * the sending side: each method writes the interface token and its arguments, makes a synchronous
 * transact with the matching code, then reads back any exception or result. Both sides must agree
 * on the descriptor string, on the code for each method and on the order of values inside each
 * Parcel.
 */
package com.zenralix.parallel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface TrackerProxyService extends IInterface {
    /**
     * Abstract Binder that decodes incoming transactions and calls the eleven operations a
     * subclass implements.
     */
    abstract class Stub extends Binder implements TrackerProxyService {
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and service share a process.
            attachInterface(this, "com.zenralix.parallel.track.ITrackerProxyService");
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and otherwise a Proxy2 that packs each call into Parcels. In the local case calls run
         * directly and no Parcel copying happens.
         */
        public static TrackerProxyService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.zenralix.parallel.track.ITrackerProxyService");
            if (iin == null || !(iin instanceof TrackerProxyService)) {
                return new Proxy2(obj);
            }
            return (TrackerProxyService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface checks the token written by writeInterfaceToken before any
                    // argument is read, and throws if the descriptor differs.
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    trackEvent(data.readString());
                    // writeNoException marks a normal return, and the proxy's readException
                    // consumes this marker before reading any result.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    // Maps are read with readHashMap using this class's loader, to match the
                    // writeMap calls in Proxy2. Values must be read in the order they were
                    // written, with the event string first and then the map.
                    trackEventWithParams(data.readString(), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    trackTimedEvent(data.readString(), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    onSessionStart();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    onSessionStop();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    setGlobalParams(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    setUserProperties(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    trackScreen(data.readString());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    setLogLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    // Only code 10 returns a value. The string is written after the no-exception
                    // marker, and Proxy2.getTrackerId reads them in that order.
                    String _result = getTrackerId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 11:
                    data.enforceInterface("com.zenralix.parallel.track.ITrackerProxyService");
                    flush();
                    reply.writeNoException();
                    return true;
                // This code answers with the descriptor alone; it reads nothing from data and
                // writes no exception marker.
                case 1598968902:
                    reply.writeString("com.zenralix.parallel.track.ITrackerProxyService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Client-side implementation that sends every call over the remote binder. It keeps no
         * state apart from that binder.
         */
        static final class Proxy2 implements TrackerProxyService {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                // Exposes the wrapped remote binder, not this object.
                return this.remote;
            }

            @Override
            public final void trackEvent(String event) throws RemoteException {
                // Parcels come from a pool through obtain and must be handed back with recycle.
                // The finally block does this even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    _data.writeString(event);
                    // Flags 0 make this a synchronous call: transact blocks until the service has
                    // handled code 1 and filled _reply.
                    this.remote.transact(1, _data, _reply, 0);
                    // readException rethrows on this side any exception the service reported;
                    // otherwise it consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void trackEventWithParams(String event, Map params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    _data.writeString(event);
                    // writeMap must come after writeString, because onTransact reads the string
                    // first and then the map.
                    _data.writeMap(params);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void trackTimedEvent(String event, Map params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    _data.writeString(event);
                    _data.writeMap(params);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onSessionStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    // Session calls carry only the interface token and no arguments.
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onSessionStop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setGlobalParams(Map globalParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    _data.writeMap(globalParams);
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setUserProperties(Map props) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    _data.writeMap(props);
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void trackScreen(String screenName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    _data.writeString(screenName);
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setLogLevel(int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    // The level travels as a plain int and is read back with readInt under code 9.
                    _data.writeInt(level);
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getTrackerId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, matching the order in which
                    // onTransact writes case 10.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void flush() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.parallel.track.ITrackerProxyService");
                    this.remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The declarations here are in alphabetical order, which does not set the transaction codes.
     * The codes are fixed by the numbers used in onTransact and Proxy2.
     */
    void flush() throws RemoteException;

    String getTrackerId() throws RemoteException;

    void onSessionStart() throws RemoteException;

    void onSessionStop() throws RemoteException;

    /**
     * Map values must be types that Parcel.writeMap can write, such as strings, or the proxy fails
     * before transacting.
     */
    void setGlobalParams(Map map) throws RemoteException;

    void setLogLevel(int i) throws RemoteException;

    void setUserProperties(Map map) throws RemoteException;

    void trackEvent(String str) throws RemoteException;

    void trackEventWithParams(String str, Map map) throws RemoteException;

    void trackScreen(String str) throws RemoteException;

    void trackTimedEvent(String str, Map map) throws RemoteException;
}
