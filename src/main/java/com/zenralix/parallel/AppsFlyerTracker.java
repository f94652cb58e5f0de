package com.zenralix.parallel;

import android.content.Context;

import com.zenralix.parallel.utility.DisplayUtils;

import java.util.Map;

/**
 * Singleton tracker. Only trackEvent forwards anything; the other overrides do nothing.
 */
public final class AppsFlyerTracker extends AnalyticsBase {
    private static AppsFlyerTracker instance;
    private com.appsflyer.g appsFlyer;

    public static synchronized AppsFlyerTracker getInstance(Context context) {
        AppsFlyerTracker appsFlyerTracker;
        synchronized (AppsFlyerTracker.class) {
            if (instance == null) {
                // Only the application context is kept, so the long-lived singleton does not hold
                // a shorter-lived context.
                instance = new AppsFlyerTracker(context.getApplicationContext());
            }
            appsFlyerTracker = instance;
        }
        return appsFlyerTracker;
    }

    private AppsFlyerTracker(Context context) {
        super(context);
        this.appsFlyer = com.appsflyer.g.a();
        // Both options are read from DisplayUtils before the instance is given the application and
        // key.
        com.appsflyer.g.a(DisplayUtils.getTrackingOption(context));
        com.appsflyer.g.c(DisplayUtils.getTrackingOption(context));
        this.appsFlyer.a(DAApp.getInstance(), "YOUR_APPSFLYER_DEV_KEY");
        com.appsflyer.h.a().e();
        com.appsflyer.h.a().a("disableLogs", true);
    }

    @Override
    public final void trackEvent(String eventName) {
        this.appsFlyer.a(this.context, eventName);
    }

    @Override
    public final void trackEventWithParams(String eventName, Map<String, String> params) {
    }

    @Override
    public final void trackTimedEvent(String eventName, Map<String, String> params) {
    }

    @Override
    public final void setGlobalParams(Map<String, String> params) {
    }
}
