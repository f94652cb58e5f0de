package com.zenralix.parallel.ui.install;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenralix.parallel.utility.DisplayUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Waits for an app the user went to get from the store: checks at the given interval whether it is
 * installed on the device and then hands it to the incognito installer. One monitor a package,
 * listed in monitors while it waits; it gives up after MAX_CHECKS checks.
 */
public final class InstallMonitor implements Runnable {
    public static final Map<String, InstallMonitor> monitors = new ConcurrentHashMap<>();
    private static final int MAX_CHECKS = 60;
    private static Handler handler;

    private final Context context;
    private final String packageName;
    private final String label;
    private final int installType;
    private final int from;
    private long interval;
    private int checks;

    private InstallMonitor(Context context, String packageName, String label, int installType, int from) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        this.label = label;
        this.installType = installType;
        this.from = from;
    }

    /**
     * Makes the handler the monitors run on; call on the main thread before the first schedule.
     */
    public static synchronized void prepare() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static InstallMonitor create(Context context, String packageName, String label, int installType, int from) {
        return new InstallMonitor(context, packageName, label, installType, from);
    }

    public void schedule(long delayMillis) {
        this.interval = delayMillis;
        monitors.put(packageName, this);
        handler.postDelayed(this, delayMillis);
    }

    @Override
    public void run() {
        if (DisplayUtils.isPackageInstalled(context, packageName)) {
            monitors.remove(packageName);
            IncognitoInstaller.create(context, packageName, label, installType, from).start(0L);
        } else if (++checks < MAX_CHECKS) {
            handler.postDelayed(this, interval);
        } else {
            monitors.remove(packageName);
        }
    }
}
