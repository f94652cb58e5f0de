package com.zenralix.parallel;

import android.content.Context;

import com.zenralix.parallel.utility.PermissionUtils;

/**
 * The SDK provider's side of runtime permissions and launches: whether the app holds every
 * permission it asks for, and starting a clone of the given user.
 */
public final class PermissionManager {
    private final Context context;
    private final int vuid;

    public PermissionManager(Context context, int vuid) {
        this.context = context;
        this.vuid = vuid;
    }

    public final boolean isPermissionGranted() {
        return PermissionUtils.hasAllPermissions(context, PermissionUtils.allPermissions);
    }

    public final void launchPackage(String packageName) {
        ProcessClient.getInstance(context).setProcessTag(vuid, packageName);
    }
}
