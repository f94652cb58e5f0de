/*
 * Handles taps on the two app icons in the dialog shown after the target package is installed. The
 * left icon opens the installed app directly. The right icon launches it through
 * MiddlewareActivity under the md server flag.
 */
package com.zenralix.parallel.ui;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zenralix.doubleagent.R;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.utility.DisplayUtils;

final class GuideClickListener implements View.OnClickListener {
    private CloneInstallGuideActivity activity;
    private AlertDialog dialog;

    GuideClickListener(CloneInstallGuideActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.left_icon) {
            Analytics.logPackageEvent("event_clone_install_user_click_cancel", activity.targetPackage);
            DisplayUtils.launchApp(activity, activity.targetPackage);
        } else if (v.getId() == R.id.right_icon) {
            Analytics.logPackageEvent("event_clone_install_user_click_cancel", activity.targetPackage);
            MiddlewareActivity.launchPackage(activity, DAApp.getInstance().getMdServerFlag(), activity.targetPackage, "clone_install");
        }
        // Reached for every clicked view, including ids that match neither icon, so the guide ends
        // after one tap.
        dialog.dismiss();
        activity.finish();
    }
}
