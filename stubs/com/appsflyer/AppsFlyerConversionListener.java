// Stand-in for the AppsFlyer SDK (af-android-sdk) com.appsflyer.AppsFlyerConversionListener.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);
}
