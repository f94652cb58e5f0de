// Stand-in for the AppsFlyer SDK (af-android-sdk) com.appsflyer.AppsFlyerLib. Attribution is not
// to be had here: nothing is tracked or sent, and no conversion data ever arrives.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public void startTracking(Application application, String devKey) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
