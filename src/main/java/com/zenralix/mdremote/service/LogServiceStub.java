/*
 * Binder service over the local log manager. saveLog and getCrashLogPath pass straight through.
 * requestSaveLog wraps the client's callback in a LogCallback, hands it to the manager with the
 * request, and remembers it by binder so unregisterCallback can later withdraw that same wrapper
 * through removeCallBack.
 */
package com.zenralix.mdremote.service;

import android.content.Context;
import android.os.IBinder;

import com.zenralix.doubleagent.service.DALogManager;
import com.zenralix.mdremote.common.ILogManager;
import com.zenralix.mdremote.common.ISaveLogCallback;

import java.util.HashMap;

final class LogServiceStub extends ILogManager.Stub {

    private Context context;
    private DALogManager logManager;
    /**
     * Unlike the other stubs' maps this one belongs to the instance, so a callback can only be
     * unregistered through the stub that took the request.
     */
    private HashMap<IBinder, DALogManager.SaveLogCallBack> callbacks = new HashMap<>();

    LogServiceStub(Context context, DALogManager logManager) {
        this.context = context;
        this.logManager = logManager;
    }

    @Override
    public final void requestSaveLog(int logType, String srcPath, String outLogPath, ISaveLogCallback callback) {
        LogCallback logCallback = new LogCallback(callback);
        this.logManager.requestSaveLog(logType,srcPath,outLogPath,logCallback);
        synchronized (callbacks){
            callbacks.put(callback.asBinder(),logCallback);
        }
    }

    @Override
    public final void unregisterCallback(ISaveLogCallback callback) {
        synchronized (callbacks){
            DALogManager.SaveLogCallBack logCallBack = callbacks.remove(callback.asBinder());
            if(logCallBack != null){
                logManager.removeCallBack(logCallBack);
            }
        }
    }


    @Override
    public final void saveLog(int logType, String buffer, String outLogPath, int entriesNum, boolean compress, boolean clear) {
        this.logManager.saveLog(logType,buffer,outLogPath,entriesNum,compress,clear);
    }

    @Override
    public final String getCrashLogPath(String logFileName) {
        // Returns only the path string of the directory File that the manager builds from the
        // context and file name.
        return DALogManager.getCrashLogDir(this.context,logFileName).getPath();
    }
}
