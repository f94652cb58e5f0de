/*
 * Handles both buttons of the clone-install confirmation dialog for CloneInstallGuideActivity. OK
 * registers the activity's package-added receiver and moves the matching install record to a new
 * status. Cancel closes the dialog and the activity.
 */
package com.zenralix.parallel.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.install.AppInstallProvider;

final class InstallConfirmListener implements DialogInterface.OnClickListener {
    private CloneInstallGuideActivity activity;

    InstallConfirmListener(CloneInstallGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Analytics.logPackageEvent("event_clone_install_user_click_ok", activity.targetPackage);
            activity.receiver.register();
            // concatenateWhere wraps each side in parentheses and joins them with AND, giving
            // ((package_name = ?) AND (install_type = ?)) AND (install_status = ?). The three
            // arguments below bind in that order.
            String selection = DatabaseUtils.concatenateWhere(
                    DatabaseUtils.concatenateWhere("package_name = ?", "install_type = ?"),
                    "install_status = ?");
            ContentValues cv = new ContentValues(1);
            // Only rows for targetPackage with install_type 2 and install_status 100 change, and
            // they move to status 101. When no row matches, nothing is updated.
            cv.put("install_status", Integer.valueOf(101));
            activity.getContentResolver().update(AppInstallProvider.InstallColumns.CONTENT_URI, cv, selection, new String[]{
                    activity.targetPackage, Integer.toString(2), Integer.toString(100)});
            // The activity is not finished here, so it stays alive for PackageAddedReceiver to
            // show the follow-up dialog.
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Analytics.logPackageEvent("event_clone_install_user_click_cancel", activity.targetPackage);
            dialog.dismiss();
            activity.finish();
        }
    }
}
