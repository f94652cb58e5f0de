/*
 * Wraps the badge-manager binder from ServiceLocator. It reads the total badge count, reads one
 * package's count, and sets a package's count to zero. Reads return 0 when the remote call fails,
 * so a failure looks the same as having no badges.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IBadgeManager;

public final class ResourceClient {

    private static ResourceClient instance;
    private IBadgeManager service;

    private ResourceClient(IBadgeManager service) {
        this.service = service;
    }

    public static ResourceClient getInstance(Context context) {
        if (instance == null) {
            // Until the locator yields a service, getInstance returns null and tries again on the
            // next call.
            IBadgeManager service = ServiceLocator.getResourceService(context);
            if (service != null) {
                instance = new ResourceClient(service);
            }
        }
        return instance;
    }

    public final int getCount() {
        int ret = 0;
        try {
            ret = service.getBadgeSumCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final int getCountFor(String packageName) {
        int count = 0;
        try {
            count = service.getBadgeCount(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return count;
    }

    public final void resetCount(String packageName) {
        try {
            // Zero is the only value this client writes.
            service.setPkgBadgeCount(packageName, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
