/*
 * Keeps a persisted set of package names with pending crash logs and uploads their zipped logs,
 * throttled by connection type. queueCrashReport adds a package and starts the service.
 * onHandleIntent checks the time since the last report, then does one of three things: uploads
 * now, posts a retry for when the Wi-Fi interval ends, or, on mobile data, registers a
 * connectivity receiver that restarts the service once Wi-Fi appears. reportPendingCrashes drops
 * each package whose logs were sent or were absent, then stores the rest together with the report
 * time.
 */
package com.zenralix.parallel.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.FeedbackResponse;
import com.zenralix.parallel.model.FeedbackPkgItem;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashReportService extends IntentService {
    /**
     * Minimum gap between report passes on Wi-Fi; over mobile data the gap is one day.
     */
    private static final long REPORT_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;
    private static final long REPORT_MOBILE_INTERVAL = AlarmManager.INTERVAL_DAY;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * retryTask runs there rather than on the worker thread that handles intents.
     */
    private static volatile Handler mainHandler;
    /**
     * Restarts the service so the timing is evaluated again. It removes any other queued copies of
     * itself first, so at most one retry stays pending.
     */
    private static Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (mainHandler == null || DAApp.getInstance() == null) return;
            mainHandler.removeCallbacks(this);
            DAApp.getInstance().startService(new Intent(DAApp.getInstance(), CrashReportService.class));
        }
    };
    /**
     * Makes sure the connectivity receiver is registered once per wait. getAndSet lets only one
     * caller register it and only one caller unregister it.
     */
    private static volatile AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when Wi-Fi is up. Clearing the flag before unregistering lets a later
            // mobile-only pass register again; unregistering uses the application context because
            // that is where onHandleIntent registered it.
            if (DisplayUtils.isWifiConnected(context) && receiverRegistered.getAndSet(false)) {
                context.getApplicationContext().unregisterReceiver(this);
                context.startService(new Intent(context, CrashReportService.class));
            }
        }
    };

    public CrashReportService() {
        super("CrashReport");
        mainHandler = new Handler();
    }

    /**
     * Adds pkgName only if it is non-empty and not already present, and writes the set back only
     * when it changed. The service is started even for an empty name, so older pending entries are
     * still attempted; failures to start are swallowed.
     */
    public static void queueCrashReport(Context context, String pkgName) {
        Set<String> packages = ConfigPreferences.getInstance().getStringSetWithDefault("pending_report_crash_packages");
        if (!TextUtils.isEmpty(pkgName)) {
            if (packages == null) packages = new HashSet<String>();
            if (!packages.contains(pkgName)) {
                packages.add(pkgName);
                ConfigPreferences.getInstance().putStringSet2("pending_report_crash_packages", packages);
            }
        }

        try {
            context.startService(new Intent(context, CrashReportService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            long report = ConfigPreferences.getInstance().getLongWithDefault("last_report_crash_time");
            // Clamped at zero so that a stored time later than now yields a full wait instead of a
            // negative gap.
            long interval = Math.max(System.currentTimeMillis() - report, 0);

            // Wi-Fi is checked first, so the shorter interval applies when both connections report
            // up. With neither connected, the pass ends and nothing is scheduled.
            if (DisplayUtils.isWifiConnected(CrashReportService.this)) {
                if (interval > REPORT_INTERVAL) {
                    reportPendingCrashes();
                } else {
                    mainHandler.removeCallbacks(retryTask);
                    // Example: a last report 10 minutes ago schedules the retry 20 minutes from
                    // now.
                    mainHandler.postDelayed(retryTask, REPORT_INTERVAL - interval);
                }
            } else if (DisplayUtils.isMobileConnected(CrashReportService.this)) {
                if (interval > REPORT_MOBILE_INTERVAL) {
                    reportPendingCrashes();
                } else {
                    // Wait for Wi-Fi before reporting over a mobile connection
                    if (!receiverRegistered.getAndSet(true)) {
                        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                        getApplicationContext().registerReceiver(networkReceiver, filter);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A package leaves the pending set when its log folder lists nothing (or cannot be listed), or
     * after the server answers with status 1, in which case its log files are deleted. Packages
     * skipped for size, unreadable logs or a failed send stay queued. Nothing is saved when the
     * set was empty at the start.
     */
    private void reportPendingCrashes() {
        Set<String> packages = ConfigPreferences.getInstance().getStringSetWithDefault("pending_report_crash_packages");
        if (packages != null && packages.size() > 0) {
            for (Iterator<String> iterator = packages.iterator(); iterator.hasNext(); ) {
                String pkg = iterator.next();
                FeedbackPkgItem pkgItem = new FeedbackPkgItem(pkg);
                boolean actionPerformed = false;
                File logFolder = pkgItem.getLogFolder();
                String[] list = logFolder.list();
                if (list == null || list.length == 0) {
                    actionPerformed = true;
                } else {
                    byte[] logFileBytes = pkgItem.readZipFileToBytes();
                    // On mobile, zipped logs over 150 KiB (153600 bytes) are kept for a later pass
                    // instead of being sent, and so are logs that could not be read.
                    if (logFileBytes.length == 0 || (!DisplayUtils.isWifiConnected(CrashReportService.this)
                            && logFileBytes.length > 150 * 1024)) {
                        actionPerformed = false;
                    } else {
                        FeedbackResponse response = AdManager.AdPolicy.sendFeedback(this, AdManager.AdPolicy.buildFeedbackRequest(this, "auto_report", pkg, "auto_report", "auto_report", logFileBytes));
                        if (response != null && response.status == 1) {
                            actionPerformed = true;
                            pkgItem.deleteLogFiles();
                        } else {
                            actionPerformed = false;
                        }
                    }
                }

                if (actionPerformed) {
                    iterator.remove();
                }
            }
            // Writes back the set minus the packages removed through the iterator above.
            ConfigPreferences.getInstance().putStringSet2("pending_report_crash_packages", packages);
            // Stamped even if every send failed, so the next attempt waits a full interval.
            ConfigPreferences.getInstance().putLong2("last_report_crash_time", System.currentTimeMillis());
        }

    }

}
