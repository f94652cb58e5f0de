package com.zenralix.doubleagent.service.packageinstaller;

import android.content.pm.PackageManager;

/**
 * Turns the engine's install and delete results into the codes PackageManager's observers expect.
 */
public class PackageHelper {

    /**
     * The engine's install codes (PluginPackageManagerService.InstallResult.resultCode): 0 is
     * success, each failure a negative code.
     */
    public static int convertDACodeToPM(int daCode) {
        switch (daCode) {
            case 0:
                return PackageManager.INSTALL_SUCCEEDED;
            case -5:
                return PackageManager.INSTALL_FAILED_INVALID_URI;
            case -6:
            case -9:
                return PackageManager.INSTALL_FAILED_INVALID_APK;
            case -7:
            case -13:
                return PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
            case -8:
                return PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE;
            case -11:
                return PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES;
            case -14:
                return PackageManager.INSTALL_FAILED_CPU_ABI_INCOMPATIBLE;
            case -15:
                return PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE;
            case -16:
                return PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE;
            default:
                return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
        }
    }

    public static int deleteStatusToPackageManagerStatus(boolean succeeded) {
        return succeeded ? PackageManager.DELETE_SUCCEEDED : PackageManager.DELETE_FAILED_INTERNAL_ERROR;
    }
}
