/*
 * Checks for a newer build on a worker thread, stores the result, then notifies, downloads or
 * installs. The server response is merged into the "self_update_info" JSON in ConfigPreferences,
 * which UpgradeDialogActivity reads and edits. If the stored version code exceeds 34, a
 * notification may open that dialog. With storage permission, an existing successful download is
 * reused, and a missing, failed or mismatched one is fetched again. A downloaded APK counts as
 * usable only when its package name and full signature set match the running app.
 */
package com.zenralix.parallel.ui.upgrade;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.UpdateRequest;
import com.zenralix.parallel.UpdateResponse;
import com.zenralix.parallel.model.UpdateInfo;
import com.zenralix.parallel.receiver.NotificationOnClickReceiver;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeIntentService extends IntentService {
    /**
     * A fixed id makes each new upgrade notification replace the previous one instead of stacking.
     */
    private static final int UPGRADE_NOTIFICATION_ID = 1000002;

    public UpgradeIntentService() {
        // The name is used for the IntentService worker thread.
        super("UpgradeCheck");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Context context = getApplicationContext();
        UpdateResponse updateResponse = null;

        // The null default means an absent key leaves selfUpdateInfo unset, and later steps treat
        // that as no stored update.
        UpdateInfo selfUpdateInfo = UpdateInfo
            .parseJsonString(ConfigPreferences.getInstance().getString("self_update_info", null));

        if (DisplayUtils.isNetworkAvailable(this)) {
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.appInfo = AdManager.AdPolicy.getAppInfo();
            updateRequest.deviceInfo = AdManager.AdPolicy.createDeviceInfo();
            // Without network, updateResponse stays null and only the stored record drives the
            // rest of the method.
            updateResponse = AdManager.AdPolicy.checkUpdate(this, updateRequest);
        }
        // Stored state changes only when resultCode is 1 and serverInfo is present; any other
        // response leaves preferences untouched.
        if (updateResponse != null && updateResponse.resultCode == 1 && updateResponse.serverInfo != null) {
            // The record is replaced only when nothing is stored or the server's code is strictly
            // higher. Example: stored 35 and server 36 resets notifyUpdate to true for 36. Stored
            // 36 and server 36 keeps the old record, so a "later" choice made in the dialog
            // survives. A stored record lacking serverInfo is also kept.
            if (selfUpdateInfo == null ||
                (selfUpdateInfo.getServerInfo() != null && updateResponse.serverInfo.versionCode > selfUpdateInfo.getServerInfo()
                    .getVersionCode())) {
                // Before the old record is dropped, its download entry, if any, is passed to
                // updateDownloadInfo.
                if (selfUpdateInfo != null) {
                    UpdateInfo.DownloadInfo downloadInfo =
                        AdManager.AdPolicy.getDownloadInfo(context, selfUpdateInfo.getDownloadId());
                    if (downloadInfo != null) {
                        AdManager.AdPolicy.updateDownloadInfo(context, selfUpdateInfo.getDownloadId(), downloadInfo);
                    }
                }
                selfUpdateInfo = new UpdateInfo();
                selfUpdateInfo.setNotifyUpdate(true);
                selfUpdateInfo.setSelfUpdate(updateResponse.serverInfo);
            }
            // Written back even when unchanged, so the stored JSON always reflects the latest
            // successful check.
            ConfigPreferences.getInstance().putString2("self_update_info", UpdateInfo.toJsonString(selfUpdateInfo));
        }
        boolean bNewVersionAvailable = false;
        if (selfUpdateInfo != null && selfUpdateInfo.getServerInfo() != null) {
            // newer than the version code of this build
            bNewVersionAvailable = selfUpdateInfo.getServerInfo().getVersionCode() > 34;
        }
        // A newer version not yet put off by the dialog's "later" is announced; a click goes through
        // NotificationOnClickReceiver to the upgrade dialog.
        if (bNewVersionAvailable && selfUpdateInfo.notifyUpdate && ConfigPreferences.getInstance()
            .getInt("version_notify_recorded") != selfUpdateInfo.getServerInfo().getVersionCode()) {
            // The real target travels as an extra of the broadcast, and
            // NotificationOnClickReceiver starts it after handling the tap.
            Intent dialogIntent = new Intent(context, UpgradeDialogActivity.class).putExtra("update_action", 1);
            Intent clickIntent = new Intent(context, NotificationOnClickReceiver.class)
                .putExtra("EXTRA_NOTIFICATION_TYPE", 1).putExtra("EXTRA_REAL_INTENT", dialogIntent);
            NotificationCompat.Builder notify = new NotificationCompat.Builder(context, null).setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_logo).setContentTitle(selfUpdateInfo.getServerInfo().getTitle())
                .setContentText(selfUpdateInfo.getServerInfo().getDescription())
                .setContentIntent(PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(UPGRADE_NOTIFICATION_ID,
                notify.build());
        }
        // Auto-download and install only happen when storage write permission is already granted;
        // the service never asks for it.
        if (bNewVersionAvailable &&
            ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            Analytics.trackUpgradeCheck();
            UpdateInfo.DownloadInfo downloadInfo = AdManager.AdPolicy.getDownloadInfo(this, selfUpdateInfo.getDownloadId());
            boolean needDownload;
            // No download record for the stored id means nothing has been fetched yet.
            if (downloadInfo == null) {
                needDownload = true;
            } else if (downloadInfo.status != DownloadManager.STATUS_SUCCESSFUL) {
                int status = downloadInfo.getStatus();
                switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_FAILED:
                    // a paused download is left alone off wifi unless the upgrade is forced
                    if (status == DownloadManager.STATUS_PAUSED && !selfUpdateInfo.getServerInfo().isForceUpgrade()
                        && !DisplayUtils.isWifiConnected(getApplicationContext())) {
                        needDownload = false;
                        break;
                    }
                    needDownload = true;
                    break;
                default:
                    needDownload = false;
                    break;
                }
            } else if (!isApkMatchingPackage(this, downloadInfo)) {
                Analytics.trackEvent("event_upgrade_pkgname_fail");
                needDownload = true;
            } else {
                // A finished, matching APK is reused, and the else branch below installs it.
                needDownload = false;
            }

            if (needDownload) {
                boolean canDownload =
                    AdManager.AdPolicy.canDownload(this, selfUpdateInfo.getServerInfo().getDownloadSize(), false);
                boolean isNetworkAvailable = DisplayUtils.isNetworkAvailable(this);
                // Codes for analytics: 2 means no network, 1 wifi, 0 mobile, and -1 connected by
                // some other means.
                int networkCode = -1;
                if (!isNetworkAvailable) {
                    networkCode = 2;
                } else if (DisplayUtils.isWifiConnected(this)) {
                    networkCode = 1;
                } else if (DisplayUtils.isMobileConnected(this)) {
                    networkCode = 0;
                }
                Analytics.trackNetworkType(String.valueOf(networkCode));
                // If either check fails nothing starts, and the next run of this service tries
                // again.
                if (canDownload && isNetworkAvailable) {
                    UpdateInfo.ServerInfo serverInfo = selfUpdateInfo.getServerInfo();
                    UpdateInfo.DownloadInfo oldDownloadInfo =
                        AdManager.AdPolicy.getDownloadInfo(this, selfUpdateInfo.getDownloadId());
                    if (oldDownloadInfo != null) {
                        AdManager.AdPolicy.updateDownloadInfo(this, selfUpdateInfo.getDownloadId(), oldDownloadInfo);
                    }
                    AdManager.AdPolicy.startDownload(AdManager.AdPolicy.buildAutoDownloadInfo(this, serverInfo), 1,
                        serverInfo);
                }
            } else {
                // This branch always has a download record, because a null record forces
                // needDownload to true. An in-progress download is only tracked here.
                Analytics.trackEvent("event_upgrade_download_progress_or_packexist");

                if (downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL) {
                    Analytics.trackEvent("event_upgrade_download_reuse");
                    Analytics.trackInstallStart();
                    // PackageInstallObserver receives the install result and may end the process.
                    ViewUtils.installPackage(this, Uri.fromFile(new File(downloadInfo.getFilePath())),
                        new PackageInstallObserver(), getPackageName());
                }
            }
        }
    }

    /**
     * Returns false for an empty path, an unparseable archive, a different package name or a
     * signature mismatch, and true only when all checks pass.
     */
    public static boolean isApkMatchingPackage(final Context context, final UpdateInfo.DownloadInfo downloadInfo) {
        boolean ret = false;
        String downloadFilePath = downloadInfo.getFilePath();
        final PackageInfo pInfo =
            TextUtils.isEmpty(downloadFilePath) ? null : context.getPackageManager()
                .getPackageArchiveInfo(downloadFilePath, PackageManager.GET_SIGNATURES);
        if (pInfo != null) {
            ret = TextUtils.equals(pInfo.packageName, context.getPackageName())
                && hasSameSignatures(context, pInfo.signatures);
        }
        return ret;
    }

    /**
     * Empty or missing signatures on either side count as a mismatch, as does the app not being
     * found. Comparing as sets ignores order and duplicates, so [A, B] equals [B, A].
     */
    private static boolean hasSameSignatures(final Context context, final Signature[] archiveSignatures) {
        if (archiveSignatures == null || archiveSignatures.length == 0) {
            return false;
        }
        try {
            final PackageInfo installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(archiveSignatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
