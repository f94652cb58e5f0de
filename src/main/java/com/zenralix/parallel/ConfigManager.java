package com.zenralix.parallel;

import android.content.Context;

/**
 * Names the preferences file that ConfigPreferences keeps, which is also the default file of
 * preference screens, so a setting changed on a screen is a ConfigPreferences key.
 */
public final class ConfigManager {
    private static ConfigManager instance;
    private final String sharedPreferencesName;

    private ConfigManager(Context context) {
        this.sharedPreferencesName = context.getPackageName() + "_preferences";
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    public final String getSharedPreferencesName() {
        return this.sharedPreferencesName;
    }
}
