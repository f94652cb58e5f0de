package com.zenralix.parallel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenralix.parallel.LocalAppInfo;
import com.zenralix.parallel.R;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.model.PsDevInfo;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DeviceUtils;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.SPConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppUtils {
    private static final long USAGE_PERIOD = 7L * 24 * 60 * 60 * 1000;

    private AppUtils() {
    }

    /**
     * The device identifiers sent with the clone offers request. IMEI is always an empty string.
     * Not for the main thread: the advertising id lookup blocks.
     */
    public static PsDevInfo getPsDevInfo(Context context) {
        PsDevInfo info = new PsDevInfo();
        info.setImei("");
        info.setAndroidAdId(DeviceUtils.getAdvertisingId(context));
        info.setAndroidId(DeviceUtils.getAndroidId(context));
        info.setMac(DeviceUtils.getMacAddress("wlan0"));
        info.setBtMac(DeviceUtils.getBluetoothMac(context));
        info.setFbAid(DeviceUtils.getFacebookAttributionId(context));
        try {
            info.setVersionName(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The apps used in the foreground over the last seven days, by package: their usage stats and,
     * as the score, the seconds they were in the foreground. Empty without usage access.
     */
    public static Map<String, Pair2<LocalAppInfo, Integer>> getAppUsageMap(Context context) {
        Map<String, Pair2<LocalAppInfo, Integer>> result = new HashMap<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats = manager.queryAndAggregateUsageStats(now - USAGE_PERIOD, now);
        for (UsageStats usage : stats.values()) {
            int seconds = (int) (usage.getTotalTimeInForeground() / 1000);
            if (seconds > 0) {
                LocalAppInfo app = new LocalAppInfo();
                app.usageData = usage;
                result.put(usage.getPackageName(), new Pair2<>(app, seconds));
            }
        }
        return result;
    }

    public static final class Home {
        private Home() {
        }

        /**
         * Keeps the home grid's order as the package names joined by commas; entries without a
         * package are left out.
         */
        public static void saveOrder(List<PackageData> packageList) {
            StringBuilder order = new StringBuilder();
            synchronized (packageList) {
                for (PackageData data : packageList) {
                    if (data == null || TextUtils.isEmpty(data.getPackageName())) {
                        continue;
                    }
                    if (order.length() > 0) {
                        order.append(',');
                    }
                    order.append(data.getPackageName());
                }
            }
            ConfigPreferences.getInstance().putString2(SPConstant.HOME_APPS_ORDERED_LIST, order.toString());
        }

        /**
         * Asks the user to follow the app's Facebook channel: OK calls onFollow, cancel calls
         * onCancel.
         */
        public static AlertDialog createFollowDialog(Activity activity, DialogInterface.OnClickListener onFollow,
                DialogInterface.OnCancelListener onCancel) {
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_settings_facebook_channel)
                    .setPositiveButton(android.R.string.ok, onFollow)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(onCancel)
                    .create();
        }
    }
}
