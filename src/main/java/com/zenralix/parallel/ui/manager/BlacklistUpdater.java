/*
 * Keeps a package blacklist and its version in ConfigPreferences up to date from a remote
 * endpoint. register installs a receiver for connectivity changes and a private alarm action, then
 * arms a one-shot alarm that re-arms itself each time it fires. On either event, if the network is
 * up, the receiver starts a background fetch when no list is stored yet or when the last stored
 * update is a day old. fetchBlacklist posts client, device and current-version JSON. It stores the
 * new list, version and time only when the server reports success with a higher version.
 */
package com.zenralix.parallel.ui.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.Md5Utils;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public final class BlacklistUpdater {
    /**
     * Single instance: the context passed on first creation is kept, and contexts passed later are
     * ignored.
     */
    private static BlacklistUpdater instance;
    private BroadcastReceiver receiver;
    private Context context;

    public static synchronized BlacklistUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new BlacklistUpdater(context);
        }
        return instance;
    }

    private BlacklistUpdater(Context context) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    switch (intent.getAction()) {
                        case ConnectivityManager.CONNECTIVITY_ACTION:
                        case "com.zenralix.parallel.action.ALARM_TIME_UP":
                            if ("com.zenralix.parallel.action.ALARM_TIME_UP".equals(intent.getAction())) {
                                // The alarm is one-shot, so it is re-armed first on every firing,
                                // even when there is no network.
                                scheduleAlarm();
                            }

                            if (DisplayUtils.isNetworkAvailable(context)) {

                                String blacklist = ConfigPreferences.getInstance().getStringWithDefault(
                                        "app_blacklist_list");

                                // An empty stored list triggers a fetch at once, skipping the time
                                // check.
                                if (TextUtils.isEmpty(blacklist)) {
                                    refreshAsync();
                                } else {
                                    //相隔24小时才发起网络请求
                                    if (Math.abs(System.currentTimeMillis() -
                                            ConfigPreferences.getInstance().getLongWithDefault(
                                                    "app_blacklist_update_time")) >= DateUtils.DAY_IN_MILLIS) {
                                        // Because of Math.abs, a clock moved back by a day or more
                                        // also passes the check.
                                        refreshAsync();
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        };
        this.context = context;
    }

    /**
     * Each call starts a new thread. fetchBlacklist is synchronized, so overlapping refreshes run
     * one after another; failure to start a thread is only logged.
     */
    public void refreshAsync() {
        try {
            Thread refreshThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchBlacklist();
                }
            });
            refreshThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An exception stops filling at that field, and the partly filled object is still returned and
     * sent.
     */
    private JSONObject buildClientInfo() {
        JSONObject clientInfo = new JSONObject();
        try {
            clientInfo.put("channel", "P1");
            clientInfo.put("pkgName", context.getPackageName());
            clientInfo.put("signatureMD5", DisplayUtils.getSignatureMd5(context));
            clientInfo.put("versionCode", 34);
            clientInfo.put("versionName", "3.1.7070");
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // MD5 of the installed APK file found at sourceDir.
            clientInfo.put("fileMD5", Md5Utils.md5File(new File(pi.applicationInfo.sourceDir)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clientInfo;
    }

    private JSONObject buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            String adID = DisplayUtils.getAdvertisingId(context);
            deviceInfo.put("androidAdId", adID);
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Uses the SIM country in upper case when present, otherwise the default locale's
            // country.
            String deviceCountry = telephonyManager.getSimCountryIso();
            deviceInfo.put("deviceCountry", TextUtils.isEmpty(deviceCountry) ? Locale.getDefault()
                    .getCountry() :
                    deviceCountry.toUpperCase());

            deviceInfo.put("networkCountry", telephonyManager.getNetworkCountryIso());
            deviceInfo.put("configLanguage", context.getResources().getConfiguration().locale
                    .toString());

            deviceInfo.put("netCarrier", telephonyManager.getNetworkOperatorName());
            deviceInfo.put("networkType", telephonyManager.getNetworkType());
            deviceInfo.put("vendor", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("fingerprint", Build.FINGERPRINT);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("localLanguage", Locale.getDefault().getLanguage());
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
            deviceInfo.put("mac", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * The stored version tells the server which list the client already has; a failure in either
     * builder still yields a request body.
     */
    private JSONObject buildRequestBody() {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("clientInfo", buildClientInfo());
            requestBody.put("deviceInfo", buildDeviceInfo());
            requestBody.put("blacklistVersion", ConfigPreferences.getInstance().getIntWithDefault(
                    "app_blacklist_version"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestBody;
    }

    /**
     * Returns early when no URL is configured for this key.
     */
    private synchronized void fetchBlacklist() {
        String url = ConfigStore.getUrl(context, "app_blacklist");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The JSON text is sent as bytes in the platform default charset, and a null response
        // skips parsing.
        byte[] respData = AdManager.AdPolicy.post(url, buildRequestBody().toString().getBytes());
        if (respData != null) {
            try {
                JSONObject object = new JSONObject(new String(respData));
                int status = object.getInt("status");
                // Any other status, a missing field or a parse error leaves the stored values
                // untouched, and JSON errors are only logged.
                if (status == 1) {
                    int version = object.getInt("version");
                    int currVersion = ConfigPreferences.getInstance().getIntWithDefault(
                            "app_blacklist_version");
                    // Example: with stored version 3, a response version of 4 stores the list,
                    // while a response of 3 changes nothing, including the update time, so later
                    // checks still allow a fetch.
                    if (version > currVersion) {
                        String newBlackListArray = object.getJSONArray("blackListPkgs").toString();
                        ConfigPreferences.getInstance().putInt2(
                                "app_blacklist_version", version);
                        ConfigPreferences.getInstance().putString2(
                                "app_blacklist_list", newBlackListArray);
                        ConfigPreferences.getInstance().putLong2(
                                "app_blacklist_update_time",
                                System.currentTimeMillis());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers on the stored context and arms the first alarm. Failures are swallowed; if
     * registration throws, the alarm is not armed either.
     */
    public synchronized void register() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.zenralix.parallel.action.ALARM_TIME_UP");
            context.registerReceiver(receiver, intentFilter);

            scheduleAlarm();
        } catch (Exception e) {
        }
    }

    private void scheduleAlarm() {
        Intent intent = new Intent("com.zenralix.parallel.action.ALARM_TIME_UP");
        // The same action and request code 0 give a matching PendingIntent, so each call replaces
        // any pending alarm instead of adding another one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        long interval = DateUtils.DAY_IN_MILLIS;
        // The delay is one day plus 5000 ms, which is 86,405,000 ms. It is counted on the
        // elapsed-realtime clock, which keeps running in sleep and ignores wall-clock changes.
        interval += 5000;

        // From KitKat on, set is inexact, so setExact is used there to keep the firing time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, alarmIntent);
        }
    }

}
