// Stand-in for the AppsFlyer SDK (af-android-sdk) com.appsflyer.AppsFlyerProperties: keeps the
// settings in memory.
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public final class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private final Map<String, Object> properties = new HashMap<String, Object>();

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public synchronized void set(String key, boolean value) {
        properties.put(key, value);
    }

    public synchronized boolean isLogsDisabledCompletely() {
        return Boolean.TRUE.equals(properties.get("disableLogs"));
    }
}
