/*
 * Lazily builds one process-wide wrapper around the app launch-info binder from ServiceLocator and
 * asks it whether a package has been launched for a given pid. A failed remote call is printed and
 * reported as false.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IAppLaunchInfo;

public final class AppPolicyClient {

    private static AppPolicyClient instance;
    private IAppLaunchInfo service;

    private AppPolicyClient(IAppLaunchInfo service) {
        this.service = service;
    }

    /**
     * Returns null while the locator yields no service, and each such call tries the lookup again.
     */
    public static AppPolicyClient getInstance(Context context) {
        if (instance == null) {
            IAppLaunchInfo service = ServiceLocator.getAppPolicyService(context);
            if (service != null) {
                instance = new AppPolicyClient(service);
            }
        }
        return instance;
    }

    public final boolean isAppAllowed(int pid, String packageName) {
        boolean ret = false;
        try {
            ret = service.isAppLaunched(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
