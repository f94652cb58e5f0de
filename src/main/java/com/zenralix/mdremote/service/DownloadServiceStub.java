/*
 * Binder service that exposes the local download manager to other processes. Two calls pass
 * straight through to the manager. Observer registration wraps each client in a
 * DownloadObserverCallback and records it in a static map keyed by the client's binder, so
 * unregisterObserver can find the same wrapper to remove from the manager.
 */
package com.zenralix.mdremote.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.zenralix.doubleagent.service.DADownloadManager;
import com.zenralix.mdremote.common.IDownloadManager;
import com.zenralix.mdremote.common.ProcessInitializer;

import java.util.HashMap;

final class DownloadServiceStub extends IDownloadManager.Stub {
    /**
     * Static, so registrations made through any instance of this stub are visible to all of them.
     */
    private static HashMap<IBinder, DADownloadManager.IDownloadObserver> observers = new HashMap<>();

    private DADownloadManager downloadManager;

    DownloadServiceStub(DADownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public final Intent interceptDownloadComplete(int id, Intent intent, ComponentName componentName)
    {
        return this.downloadManager.interceptDownloadComplete(id, intent, componentName);
    }

    @Override
    public final void unregisterObserver(ProcessInitializer client) {
        synchronized (observers){
            DADownloadManager.IDownloadObserver observer = observers.remove(client.asBinder());
            if(observer != null){
                // Only a wrapper this map recorded is passed to the manager, so an unknown client
                // is a no-op.
                this.downloadManager.unregisterDownloadObserver(observer);
            }
        }
    }

    @Override
    public final IBinder getWrappedProvider(IBinder provider) {
        return this.downloadManager.getWrappedProvider(provider);
    }

    @Override
    public final void registerObserver(ProcessInitializer client) {
        DownloadObserverCallback observer = new DownloadObserverCallback(client);
        this.downloadManager.registerDownloadObserver(observer);
        synchronized (observers){
            observers.put(client.asBinder(),observer);
        }
    }
}
