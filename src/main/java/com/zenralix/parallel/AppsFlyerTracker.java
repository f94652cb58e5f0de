/*
 * Wraps the AppsFlyer SDK as a process-wide AnalyticsBase tracker. The single instance is built on
 * the first getInstance call. Its constructor sets device-identifier collection from
 * DisplayUtils.getTrackingOption, starts SDK tracking against the DAApp instance and turns SDK
 * logging off. trackEvent then sends event names through the shared AppsFlyerLib.
 */
package com.zenralix.parallel;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import com.zenralix.parallel.utility.DisplayUtils;

import java.util.Map;

public final class AppsFlyerTracker extends AnalyticsBase {
    private static AppsFlyerTracker instance;
    private AppsFlyerLib appsFlyer;

    /**
     * Creates the singleton lazily and keeps the application context, so an Activity passed in is
     * never held.
     */
    public static synchronized AppsFlyerTracker getInstance(Context context) {
        AppsFlyerTracker appsFlyerTracker;
        synchronized (AppsFlyerTracker.class) {
            if (instance == null) {
                instance = new AppsFlyerTracker(context.getApplicationContext());
            }
            appsFlyerTracker = instance;
        }
        return appsFlyerTracker;
    }

    private AppsFlyerTracker(Context context) {
        super(context);
        this.appsFlyer = AppsFlyerLib.getInstance();
        // IMEI and Android ID collection follow the same tracking option, so they are switched on
        // or off together.
        AppsFlyerLib.getInstance().setCollectIMEI(DisplayUtils.getTrackingOption(context));
        AppsFlyerLib.getInstance().setCollectAndroidID(DisplayUtils.getTrackingOption(context));
        this.appsFlyer.startTracking(DAApp.getInstance(), "YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerProperties.getInstance().isLogsDisabledCompletely();
        AppsFlyerProperties.getInstance().set("disableLogs", true);
    }

    @Override
    public final void trackEvent(String eventName) {
        // The event is sent with a null value map, so no parameters reach AppsFlyer.
        this.appsFlyer.trackEvent(this.context, eventName, null);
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
