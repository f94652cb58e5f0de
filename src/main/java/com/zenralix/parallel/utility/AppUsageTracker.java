package com.zenralix.parallel.utility;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenralix.doubleagent.DAApplication;

/**
 * When each cloned app was last launched (file "app_usage", package name to time in ms).
 */
public final class AppUsageTracker
{
    private static AppUsageTracker instance;
    private final SharedPreferences launches;

    private AppUsageTracker(Context context)
    {
        this.launches = context.getSharedPreferences("app_usage", Context.MODE_PRIVATE);
    }

    public static synchronized AppUsageTracker getInstance()
    {
        if (instance == null)
        {
            instance = new AppUsageTracker(ActivityThread.currentApplication() != null ? ActivityThread.currentApplication() : DAApplication.getApplication());
        }
        return instance;
    }

    public void recordLaunch(String packageName, long time)
    {
        this.launches.edit().putLong(packageName, time).apply();
    }

    /**
     * The time the app was last launched, or null when it never was.
     */
    public Long findApp(String packageName)
    {
        return this.launches.contains(packageName) ? this.launches.getLong(packageName, 0) : null;
    }
}
