package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.EventListener;
import com.zenralix.mdremote.common.IDownloadManager;
import com.zenralix.mdremote.common.IEventListener;

public final class EventClient {

    private static EventClient instance;
    private IDownloadManager service;

    private EventClient(IDownloadManager service) {
        this.service = service;
    }

    /**
     * Null until the service is located; a failed lookup is retried on the next call.
     */
    public static EventClient getInstance(Context context) {
        if (instance == null) {
            IDownloadManager service = ServiceLocator.getEventService(context);
            if (service != null) {
                instance = new EventClient(service);
            }
        }
        return instance;
    }

    /**
     * The listener must be an EventListener. Any other IEventListener throws ClassCastException
     * here, and that is not caught.
     */
    public final void registerListener(IEventListener listener) {
        try {
            service.registerListener((EventListener) listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
