/*
 * Keeps one wrapper around the download-manager binder from ServiceLocator and hands a
 * ProcessInitializer to it as an observer. getInstance returns null, and tries the lookup again on
 * each call, until the service is available.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IDownloadManager;
import com.zenralix.mdremote.common.ProcessInitializer;

public final class EventClient {

    private static EventClient instance;
    private IDownloadManager service;

    private EventClient(IDownloadManager service) {
        this.service = service;
    }

    public static EventClient getInstance(Context context) {
        if (instance == null) {
            IDownloadManager service = ServiceLocator.getEventService(context);
            if (service != null) {
                instance = new EventClient(service);
            }
        }
        return instance;
    }

    public final void registerListener(ProcessInitializer listener) {
        try {
            // A RemoteException is printed and swallowed, so a failed registration is silent.
            service.registerObserver(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
