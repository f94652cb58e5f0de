/*
 * Wraps the log-manager binder obtained through ServiceLocator. It looks up a package's crash-log
 * path and passes save-log callbacks to the remote side. getInstance must return non-null before
 * either method is used, since both call the stored service directly.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.ISaveLogCallback;
import com.zenralix.mdremote.common.ILogManager;

public final class CallbackClient {

    private static CallbackClient instance;
    private ILogManager service;

    private CallbackClient(ILogManager service) {
        this.service = service;
    }

    public static CallbackClient getInstance(Context context) {
        if (instance == null) {
            ILogManager service = ServiceLocator.getCallbackService(context);
            if (service != null) {
                instance = new CallbackClient(service);
            }
        }
        return instance;
    }

    public final String queryValue(String packageName) {
        String result = null;
        try {
            // Null comes back both when the service has no path and when the call fails.
            result = service.getCrashLogPath(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void registerCallback(int defaultEnable, String signature, String selectObj, ISaveLogCallback callback) {
        try {
            // Arguments go through unchanged, and a failed call is only printed, so the caller is
            // not told the callback was not registered.
            service.requestSaveLog(defaultEnable, signature, selectObj, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
