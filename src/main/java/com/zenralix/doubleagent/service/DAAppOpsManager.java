package com.zenralix.doubleagent.service;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

/**
 * Hands virtual processes the app-ops service they are to talk to: the host's own, since their
 * calls run under the host's uid.
 */
public class DAAppOpsManager {
    public DAAppOpsManager(DAActivityManager activityManager) {
    }

    public IBinder getAppOpsService() {
        return ServiceManager.getService(Context.APP_OPS_SERVICE);
    }
}
