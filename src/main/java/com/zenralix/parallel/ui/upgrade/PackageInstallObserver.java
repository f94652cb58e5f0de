/*
 * Logs and tracks every install result reported by the package manager, and ends the whole process
 * only when the install returns code 1 for one fixed package name.
 */
package com.zenralix.parallel.ui.upgrade;

import android.content.pm.IPackageInstallObserver;
import android.text.TextUtils;

import com.zenralix.parallel.Analytics;

public final class PackageInstallObserver extends IPackageInstallObserver.Stub {
    @Override
    public final void packageInstalled(final String packageName, final int returnCode) {
        // exit once the package has been installed successfully
        System.out.println("helper" + packageName + "code" + String.valueOf(returnCode));
        Analytics.trackInstallResult(String.valueOf(returnCode));
        // Any other code or package name is only printed and tracked, and the process keeps
        // running.
        if (returnCode == 1 && TextUtils.equals(packageName, "com.vapp.aide.intl.arm64")) {
            System.exit(0);
        }
    }
}
