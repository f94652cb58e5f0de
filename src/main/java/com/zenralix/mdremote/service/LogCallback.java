/*
 * Relays a finished log save, with its source path and log type, from the local log manager to a
 * remote ISaveLogCallback, logging and swallowing any RemoteException.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.DALogManager;
import com.zenralix.mdremote.common.ISaveLogCallback;

final class LogCallback implements DALogManager.SaveLogCallBack {

    private ISaveLogCallback callback;

    LogCallback(ISaveLogCallback callback) {
        this.callback = callback;
    }


    @Override
    public final void saveLogCallBack(String srcPath, int logType) {
        try {
            this.callback.saveLogCallBack(srcPath,logType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
