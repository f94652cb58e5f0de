/*
 * Handles DownloadManager completion broadcasts for self-update. A successful download whose id
 * matches the one in the saved update info is checked against this app's package and then
 * installed. Failed or paused downloads are logged with their reason.
 */
package com.zenralix.parallel.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.model.UpdateInfo;
import com.zenralix.parallel.ui.upgrade.PackageInstallObserver;
import com.zenralix.parallel.ui.upgrade.UpgradeIntentService;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;

import java.io.File;

public class UpdateDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long download = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            UpdateInfo.DownloadInfo downloadInfo = com.zenralix.parallel.AdManager.AdPolicy.getDownloadInfo(context, download);
            // The downloaded event is logged for any successful download, before checking that it
            // is the update.
            if (downloadInfo != null && downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL) {
                Analytics.logUpdateDownloaded();
                UpdateInfo updateInfo = UpdateInfo.parseJsonString(ConfigPreferences.getInstance().getStringWithDefault("self_update_info"));
                if (updateInfo != null) {
                    // Other downloads also finish here; only the id saved with the update info
                    // goes on to install.
                    if (updateInfo.getDownloadId() == download) {
                        // If the APK's package does not match, nothing is installed and only a
                        // failure event is logged.
                        if (!UpgradeIntentService.isApkMatchingPackage(context, downloadInfo)) {
                            Analytics.logUpgradeEvent("event_upgrade_pkgname_fail");
                        } else {
                            Analytics.logUpgradeInstall();
                            // Installs from the downloaded file path, passing this app's package
                            // name to the install helper.
                            ViewUtils.installPackage(context, Uri.fromFile(new File(downloadInfo.getFilePath())), new PackageInstallObserver(), context.getPackageName());
                        }
                    }
                }
            } else if (downloadInfo != null && (downloadInfo.status == DownloadManager.STATUS_FAILED || downloadInfo.status == DownloadManager.STATUS_PAUSED)) {
                Analytics.logUpdateDownloadFailed(String.valueOf(downloadInfo.failReason));
            }
        }
    }
}
