package com.zenralix.doubleagent.service.packageinstaller;

import android.content.Context;

import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAServiceManager;

/**
 * The engine's package-installer service, which virtual processes find in DAServiceManager under
 * "packageinstaller" (LocalDAServiceManager.getPackageInstallerService) once the package manager is
 * ready.
 */
public class DAPackageInstallerService extends IDAPackageInstaller.Stub {
    private static DAPackageInstallerService sInstance;

    private final Context mContext;
    private final DAPackageManager mPackageManager;

    private DAPackageInstallerService(Context context, DAPackageManager packageManager) {
        mContext = context;
        mPackageManager = packageManager;
    }

    public static synchronized DAPackageInstallerService getInstance(Context context, DAPackageManager packageManager) {
        if (sInstance == null) {
            sInstance = new DAPackageInstallerService(context, packageManager);
        }
        return sInstance;
    }

    public void systemReady() {
        DAServiceManager.getInstance().registerService("packageinstaller", this);
    }
}
