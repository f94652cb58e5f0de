/*
 * Runs for one package on behalf of AppInstallService. It sets the package's install status to 105
 * and logs analytics events when that update succeeds. In mode 2 it shows a notification unless
 * HomeActivity is the top activity. Finally it removes the package from the service's
 * pendingPackages.
 */
package com.zenralix.parallel.install;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.ui.HomeActivity;
import com.zenralix.parallel.utility.ViewUtils;

final class AppInstallService$5 implements Runnable {
    private AppInstallService service;
    private String packageName;
    private int flag;
    private int mode;

    AppInstallService$5(AppInstallService service,
            String packageName, int flag, int mode) {
        this.service = service;
        this.packageName = packageName;
        this.flag = flag;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // The events are logged only when updateInstallStatus reports success.
        if (this.service.updateInstallStatus(this.packageName, this.flag, 105)) {
            Analytics.logPackageEvent("3", this.packageName);
            Analytics.logEvent("i07l3t");
        }

        if (this.mode == 2) {
            String activityName = ViewUtils.getTopActivityName();
            if (!HomeActivity.class.getName().equals(activityName)) {
                // Passes the current static counter and then increments it, so successive
                // notifications get different values.
                ViewUtils.showNotification(this.service.getApplicationContext(), this.packageName, AppInstallService.counter++);
            }
        }

        // Runs whether or not the status update succeeded, so the package always leaves
        // pendingPackages.
        this.service.pendingPackages.remove(this.packageName);
    }
}
