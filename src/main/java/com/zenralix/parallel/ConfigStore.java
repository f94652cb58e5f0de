package com.zenralix.parallel;

import android.content.Context;

import com.zenralix.parallel.utility.ConfigPreferences;

/**
 * Where each server call of the app goes. Every service is a path named by its key under one
 * server base URL, a setting (key "server_base_url"); runs and tests point it at this machine.
 */
public final class ConfigStore {
    public static final String KEY_SERVER_BASE_URL = "server_base_url";
    public static final String DEFAULT_SERVER_BASE_URL = "http://127.0.0.1:8080/";

    /**
     * The URL of the service named key, e.g. "http://127.0.0.1:8080/affGetPolicy".
     */
    public static String getUrl(Context context, String key) {
        String base = ConfigPreferences.getInstance().getString(KEY_SERVER_BASE_URL, DEFAULT_SERVER_BASE_URL);
        return base.endsWith("/") ? base + key : base + "/" + key;
    }

    public static String getServerUrl(Context context, String key) {
        return getUrl(context, key);
    }

    public static String getValue(Context context, String key) {
        return getUrl(context, key);
    }

    public static String getConfigValue(Context context, String key) {
        return getUrl(context, key);
    }

    public static String getConfig(Context context, String key) {
        return getUrl(context, key);
    }
}
