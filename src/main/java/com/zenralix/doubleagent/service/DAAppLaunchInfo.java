package com.zenralix.doubleagent.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The virtual packages that have been launched at least once, per virtual user. Kept in
 * preferences, so a restarted engine still knows them (their static receivers are registered
 * only once they have run).
 */
public class DAAppLaunchInfo {
    private static DAAppLaunchInfo sInstance;

    private final SharedPreferences mPreferences;

    private DAAppLaunchInfo(Context context) {
        mPreferences = context.getSharedPreferences("da_app_launch_info", Context.MODE_PRIVATE);
    }

    public static synchronized DAAppLaunchInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DAAppLaunchInfo(context.getApplicationContext());
        }
        return sInstance;
    }

    private static String key(int vuid, String packageName) {
        return vuid + ":" + packageName;
    }

    public void addLaunchedApp(int vuid, String packageName) {
        if (!isAppLaunched(vuid, packageName)) {
            mPreferences.edit().putBoolean(key(vuid, packageName), true).apply();
        }
    }

    public void removeLaunchedApp(int vuid, String packageName) {
        mPreferences.edit().remove(key(vuid, packageName)).apply();
    }

    public boolean isAppLaunched(int vuid, String packageName) {
        return mPreferences.getBoolean(key(vuid, packageName), false);
    }
}
