/*
 * Starts, once per process, a background thread that runs a bundled native monitor over the app's
 * data directory. The monitor is handed a report URL built from the "uninstallSurvey" config and
 * the current user's serial number. startMonitor guards the one-time start, getSerialNumber reads
 * the serial through reflection, and UninstallMonitorTask drops a marker file and relaunches the
 * binary after it exits.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.FilePermissions;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public final class UpgradeScheduler {

    /**
     * Read and written only inside synchronized startMonitor, so that lock is what makes the start
     * happen once.
     */
    private static boolean initialized = false;

    private static String getSerialNumber(Context context) {
        String serialNumber = null;
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return null;
        }
        try {
            // Reflection reaches Process.myUserHandle and UserManager.getSerialNumberForUser; any
            // failure in lookup, invocation or unboxing leaves the result null.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            // The method is static, so the receiver passed to invoke is ignored.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);

            serialNumber = String.valueOf(userSerial);
        } catch (Exception ignored) {
        }
        return serialNumber;
    }


    public static synchronized void startMonitor(final Context context) {
        // Later calls return without work; the flag is set before the thread starts.
        if (!initialized) {
            final String serialNumber = getSerialNumber(context);
            initialized = true;
            Thread thread = new Thread(new UninstallMonitorTask(context, context.getApplicationInfo().dataDir, serialNumber));
            thread.setName("ProcessMonitor");
            thread.start();
        }
    }

    // Runs the bundled native monitor watching the data directory, up to five times.
    static final class UninstallMonitorTask implements Runnable {
        private Context context;
        private String dataDir;
        private String serial;

        public UninstallMonitorTask(final Context context, final String dataDir, final String serial) {
            this.context = context;
            this.dataDir = dataDir;
            this.serial = serial;
        }

        @Override
        public final void run() {
            String surveyUrl = ConfigStore.getConfig(context, "uninstallSurvey");
            // Without an uninstallSurvey value the thread ends and no monitor runs.
            if (surveyUrl == null) {
                return;
            }

            // Query fields: i is empty, v the parsed version code, p the package name, l the
            // language and c the network country; each & is written with a backslash before it.
            final String url = String.format("%1$s?i=%2$s\\&v=%3$d\\&p=%4$s\\&l=%5$s\\&c=%6$s",
                    surveyUrl,
                    "",
                    DisplayUtils.parseVersionCode("3.1.7070"),
                    context.getPackageName(),
                    Locale.getDefault().getLanguage(),
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso());

            try {
                // The marker file is created once; an existing file or any creation error is
                // ignored.
                new File(dataDir, "uninstflag").createNewFile();
            } catch (Exception e) {

            }

            // Each pass blocks until the native process exits. A missing binary ends the task, and
            // any exception, including an interrupt during waitFor, stops further relaunches.
            for (int i = 0; i < 5; i++) {
                try {
                    String binPath = dataDir + "/lib/libuninstmon.so";
                    File file = new File(binPath);
                    if (!file.exists()) {
                        return;
                    }
                    FilePermissions.setPermissions(binPath);

                    ProcessBuilder process = new ProcessBuilder(binPath);
                    process.environment().put("WATCH_DIR", dataDir);
                    process.environment().put("REPORT_URL", url);
                    // SERIAL is set only when a serial was found; WATCH_DIR and REPORT_URL are set
                    // on every launch.
                    if (!TextUtils.isEmpty(serial)) {
                        process.environment().put("SERIAL", serial);
                    }
                    process.start().waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
