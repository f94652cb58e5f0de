package com.zenralix.parallel;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenralix.doubleagent.DAApplication;

/**
 * The settings of the browser process, kept in a file of their own ("feature_flags"). A flag not
 * set is off.
 */
public final class FeatureFlags {
    private static FeatureFlags instance;
    private final SharedPreferences preferences;

    private FeatureFlags(Context context) {
        this.preferences = context.getSharedPreferences("feature_flags", Context.MODE_PRIVATE);
    }

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags(ActivityThread.currentApplication() != null ? ActivityThread.currentApplication() : DAApplication.getApplication());
        }
        return instance;
    }

    public final boolean isEnabled(String key) {
        return this.preferences.getBoolean(key, false);
    }

    public final String getString(String key) {
        return this.preferences.getString(key, null);
    }

    public final void putString(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }
}
