/*
 * Forwards every IBinder call to the wrapped real binder except queryLocalInterface, which hands
 * back the given interface. Code that turns this binder into an interface therefore gets the
 * hooked proxy, while transactions still reach the real binder.
 */
package com.zenralix.doubleagent.client.hook;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;

public class BinderProxy implements IBinder {
    private IBinder delegate;
    private IInterface proxy;

    public BinderProxy(IBinder binder, IInterface interf) {
        delegate = binder;
        proxy = interf;
    }

    /**
     * Exposes the original binder, for code that must reach it directly.
     */
    public IBinder getDelegate() {
        return delegate;
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return delegate.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return delegate.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return delegate.isBinderAlive();
    }

    /**
     * The descriptor is ignored, so the same proxy is returned for any descriptor asked for.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return proxy;
    }

    @Override
    public void dump(FileDescriptor fileDescriptor, String[] strings) throws RemoteException {
        delegate.dump(fileDescriptor, strings);
    }

    @Override
    public void dumpAsync(FileDescriptor fileDescriptor, String[] strings) throws RemoteException {
        delegate.dumpAsync(fileDescriptor, strings);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                             ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException {
        delegate.shellCommand(in, out, err, args, callback, resultReceiver);
    }

    /**
     * Raw transactions bypass the proxy interface, so no method handler sees calls made through
     * transact.
     */
    @Override
    public boolean transact(int i, Parcel parcel, Parcel parcel1, int i1) throws RemoteException {
        return delegate.transact(i, parcel, parcel1, i1);
    }

    @Override
    public void linkToDeath(DeathRecipient deathRecipient, int i) throws RemoteException {
        delegate.linkToDeath(deathRecipient, i);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient deathRecipient, int i) {
        return delegate.unlinkToDeath(deathRecipient, i);
    }
}
