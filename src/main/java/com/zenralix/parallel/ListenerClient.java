package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IListener;
import com.zenralix.mdremote.common.IOtherObserverManager;

public final class ListenerClient {

    private static ListenerClient instance;
    private IOtherObserverManager service;

    private ListenerClient(IOtherObserverManager service) {
        this.service = service;
    }

    /**
     * Null until the service is located; a failed lookup is retried on the next call.
     */
    public static ListenerClient getInstance(Context context) {
        if (instance == null) {
            IOtherObserverManager service = ServiceLocator.getListenerService(context);
            if (service != null) {
                instance = new ListenerClient(service);
            }
        }
        return instance;
    }

    /**
     * Failures are only printed, so the caller gets no sign that an add or remove did not happen.
     */
    public final void removeListener(IListener listener) {
        try {
            service.removeListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void addListener(IListener listener) {
        try {
            service.addListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
