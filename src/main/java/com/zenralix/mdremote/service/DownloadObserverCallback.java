/*
 * Forwards download events from the local manager's observer interface to a remote
 * ProcessInitializer, passing every argument through as given: start, removal of one or more
 * downloads, and completion.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.DADownloadManager;
import com.zenralix.mdremote.common.ProcessInitializer;

final class DownloadObserverCallback implements DADownloadManager.IDownloadObserver {

    private ProcessInitializer callback;

    DownloadObserverCallback(ProcessInitializer callback) {
        this.callback = callback;
    }

    @Override
    public final void onDownLoadStart(int downType, long physicalId, String title, String realUrl) {
        try{
            this.callback.onDownLoadStart(downType,physicalId,title,realUrl);
        }catch (RemoteException e) {
            // RemoteException is only logged here and in the other two methods, so a dead client
            // never interrupts the manager that fires the event.
            e.printStackTrace();
        }
    }

    @Override
    public final void onDownLoadRemove(long... physicalId) {
        try{
            this.callback.onDownLoadRemove(physicalId);
        }catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDownloadComplete(long physicalId) {
        try{
            this.callback.onDownloadComplete(physicalId);
        }catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
