package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.model.Offer;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics events. Each call becomes one event with string parameters, sent like every
 * other event through FeatureManager (the tracker service); event names given by a caller are
 * sent as they are.
 */
public final class Analytics {

    /**
     * Sends event with the parameters given as key, value, key, value...
     */
    private static void send(String event, Object... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(String.valueOf(keyValues[i]), keyValues[i + 1] == null ? null : String.valueOf(keyValues[i + 1]));
        }
        FeatureManager.trackEventWithParams(event, params);
    }

    /**
     * Once per process start: the session begins and the build's configuration is reported.
     */
    public static void report(Context context) {
        FeatureManager.reportBuildConfigAsync(context);
    }

    public static void start() {
        FeatureManager.onSessionStart();
    }

    public static void onActivityStart() {
        FeatureManager.onSessionStart();
    }

    public static void onActivityStop() {
        FeatureManager.onSessionStop();
    }

    public static String getUserDimension(Context context) {
        return String.valueOf(FeatureManager.getUserDimen(context));
    }

    public static void trackEvent(String event) {
        FeatureManager.trackEvent(event);
    }

    public static void trackEvent(String event, String key, String value) {
        send(event, key, value);
    }

    public static void logEvent(String event) {
        FeatureManager.trackEvent(event);
    }

    public static void logEvent(String event, String value) {
        send(event, "value", value);
    }

    public static void logEvent(String event, boolean value) {
        send(event, "value", value);
    }

    @SafeVarargs
    public static void logEvent(String event, Pair<String, String>... pairs) {
        Map<String, String> params = new HashMap<>();
        for (Pair<String, String> pair : pairs) {
            params.put(pair.first, pair.second);
        }
        FeatureManager.trackEventWithParams(event, params);
    }

    public static void logEventResult(String event, boolean success) {
        send(event, "result", success);
    }

    public static void logEventWithFlag(String event, boolean flag) {
        send(event, "flag", flag);
    }

    public static void logEventWithLabel(String event, String source, String label) {
        send(event, "source", source, "label", label);
    }

    public static void logEventWithValue(String event, long value) {
        send(event, "value", value);
    }

    public static void reportEvent(String event, boolean flag) {
        send(event, "flag", flag);
    }

    public static void logClick(String event) {
        FeatureManager.trackEvent(event);
    }

    public static void logClick(String packageName, long messageId, String title, long stayMillis, boolean landscape) {
        send("event_click_operating_message", "packageName", packageName, "mid", messageId, "title", title, "stayTime", stayMillis, "landscape", landscape);
    }

    public static void logNotificationClick(String event) {
        FeatureManager.trackEvent(event);
    }

    public static void logUpgradeEvent(String event) {
        FeatureManager.trackEvent(event);
    }

    public static void logPackageEvent(String event, String packageName) {
        send(event, "packageName", packageName);
    }

    public static void logPackageLaunch(String packageName, String appName, String versionName) {
        send("event_launch_package", "packageName", packageName, "appName", appName, "versionName", versionName);
    }

    public static void logAdClick(String appName, String source, AdRecord record) {
        logRecordClick("event_ad_click", appName, source, record);
    }

    public static void logAppClick(String appName, String source, AdRecord record) {
        logRecordClick("event_app_click", appName, source, record);
    }

    private static void logRecordClick(String event, String appName, String source, AdRecord record) {
        Map<String, String> params = record.toHashMap();
        params.put("appName", appName);
        params.put("source", source);
        FeatureManager.trackEventWithParams(event, params);
    }

    public static void logBookmarkAdded(String title, String url) {
        send("event_bookmark_added", "title", title, "url", url);
    }

    public static void logBrowserGuideShown(String packageName, String source) {
        send("event_show_browser_guide", "packageName", packageName, "source", source);
    }

    public static void logBrowserGuideClick(String browser, String packageName, String action) {
        send("event_show_browser_guide_click", "browser", browser, "packageName", packageName, "action", action);
    }

    public static void logExitConfirm(boolean clearHistory, boolean neverAsk) {
        send("event_browser_exit_confirm", "clearHistory", clearHistory, "neverAsk", neverAsk);
    }

    public static void logFeedbackSource(String source) {
        send("event_click_feedback", "source", source);
    }

    public static void logHistoryClick(String url) {
        send("event_browser_history_url_click", "url", url);
    }

    public static void logInstallAttempt(String packageName, boolean hasGoogleAccount, String mode) {
        send("event_install_attempt", "packageName", packageName, "hasGoogleAccount", hasGoogleAccount, "mode", mode);
    }

    public static void logMessageClick(String messageId, int type, String title, float staySeconds) {
        send("event_click_notification_message", "id", messageId, "type", type, "title", title, "stayTime", staySeconds);
    }

    public static void logPageShow(Object pageId, Object tid) {
        send("event_show_privacy_install_page", "pageId", pageId, "tid", tid);
    }

    public static void logPageSource(String source) {
        send("event_page_source", "source", source);
    }

    public static void logSearchPage(Object pageId, Object tid) {
        send("event_show_search_page", "pageId", pageId, "tid", tid);
    }

    public static void logSearchQuery(String query, String mode) {
        send("event_search_apps", "query", query, "mode", mode);
    }

    public static void logShare(String packageName, String type, boolean success) {
        send("event_share_click_app", "packageName", packageName, "type", type, "success", success);
    }

    public static void logSocialClick() {
        FeatureManager.trackEvent("event_click_social_apps_invite_btn");
    }

    public static void logUpdateDownloaded() {
        FeatureManager.trackEvent("event_upgrade_download_success");
    }

    public static void logUpdateDownloadFailed(String reason) {
        send("event_upgrade_download_fail", "reason", reason);
    }

    public static void logUpgradeInstall() {
        FeatureManager.trackEvent("event_upgrade_install");
    }

    public static void logLoadTimes(long total, long facebook, long adMob) {
        send("event_incognito_load_time", "total", total, "incognitoFbLoadTime", facebook, "incognitoAmLoadTime", adMob);
    }

    /**
     * What the attribution SDK learnt about how the app was installed.
     */
    public static void onConversionData(Map<String, String> data) {
        FeatureManager.trackEventWithParams("event_apps_flyer_attribution", new HashMap<>(data));
    }

    public static void onConversionFailure(String error) {
        send("event_attribution_error", "error", error);
    }

    public static void reportAdLoad(boolean success, Map<String, String> params) {
        reportResult("event_ad_load", success, params);
    }

    public static void reportLoadResult(boolean success, Map<String, String> params) {
        reportResult("event_load_result", success, params);
    }

    public static void trackLoadResult(boolean success, Map<String, String> params) {
        reportResult("event_interstitialad_load", success, params);
    }

    private static void reportResult(String event, boolean success, Map<String, String> params) {
        Map<String, String> copy = new HashMap<>(params);
        copy.put("result", String.valueOf(success));
        FeatureManager.trackEventWithParams(event, copy);
    }

    public static void reportClonePageShown(boolean firstClone, String fromPage) {
        send("event_launch_clone_hot_app_page", "firstClone", firstClone, "launchSource", fromPage);
    }

    public static void reportRequestError(int request, String error) {
        send("event_request_error", "request", request, "error", error);
    }

    public static AdRecord buildOfferRecord(Offer offer, int pageId, String eventType) {
        return FeatureManager.buildOfferRecord(offer, pageId, eventType);
    }

    public static void reportOfferAdded(Offer offer, int pageId) {
        reportOffer("event_offer_added", offer, pageId, "2");
    }

    public static void reportOfferShown(Offer offer, int pageId, int count) {
        Map<String, String> params = FeatureManager.buildOfferRecord(offer, pageId, "1").toHashMap();
        params.put("count", String.valueOf(count));
        FeatureManager.trackEventWithParams("event_offer_tips_show", params);
    }

    public static void reportOfferLoaded(Offer offer, int pageId) {
        reportOffer("event_offer_loaded", offer, pageId, "0");
    }

    public static void trackRecommendClick(Offer offer) {
        reportOffer("event_recommend_click", offer, offer.pageId, "2");
    }

    private static void reportOffer(String event, Offer offer, int pageId, String eventType) {
        FeatureManager.trackEventWithParams(event, FeatureManager.buildOfferRecord(offer, pageId, eventType).toHashMap());
    }

    /**
     * The extras an install row keeps: where the install came from, and how.
     */
    public static JSONObject buildInstallExtras(PackageInfo packageInfo, String source, String mode) {
        JSONObject extras = new JSONObject();
        extras.put("packageName", packageInfo.packageName);
        extras.put("versionName", packageInfo.versionName);
        extras.put("installSource", source);
        extras.put("installMode", mode);
        return extras;
    }

    public static JSONObject buildInstallLog(PackageInfo packageInfo, String source, String mode) {
        return buildInstallExtras(packageInfo, source, mode);
    }

    public static JSONObject buildInstallRecord(PackageInfo packageInfo, String source, String mode) {
        return buildInstallExtras(packageInfo, source, mode);
    }

    public static void trackAdBack(Object adSource, Object placementId) {
        send("event_click_on_back_notification_ad", "adSource", adSource, "placement", placementId);
    }

    public static void trackAdClick(String clickSource, Object adSource, Object placementId) {
        send("event_click_notification_ad", "clickSource", clickSource, "adSource", adSource, "placement", placementId);
    }

    public static void trackAdSkipped(Object adSource, Object placementId) {
        send("event_skip_notification_ad", "adSource", adSource, "placement", placementId);
    }

    public static void trackAppCount(int count) {
        send("event_app_count", "count", count);
    }

    public static void trackDeepLinkFetch(String link, float seconds, boolean success, String url, String campaign, String content, String source, String medium) {
        send("event_deep_link_fetch", "link", link, "time", seconds, "success", success, "url", url, "campaign", campaign, "content", content, "source", source, "medium", medium);
    }

    public static void trackGiftShow(NativeAd ad) {
        send("event_gift_box_show", "packageName", ad.getPackageName());
    }

    public static void trackGiftClick(NativeAd ad) {
        send("event_gift_box_click", "packageName", ad.getPackageName());
    }

    public static void trackGuideTourDuration(long seconds) {
        send("event_click_guide_tour_start", "duration", seconds);
    }

    public static void trackIconClick(String foregroundPackage, String type, boolean landscape) {
        send("event_click_in_app_float_icon", "packageName", foregroundPackage, "type", type, "landscape", landscape);
    }

    public static void trackIconPosition(String foregroundPackage, boolean landscape, float xPercent, float yPercent) {
        send("event_in_app_float_icon_position", "packageName", foregroundPackage, "landscape", landscape, "x", xPercent, "y", yPercent);
    }

    public static void trackInAppImpression(String packageName, String adPackage, boolean appAd, boolean landscape) {
        send("event_show_in_app_ad_details_page", "packageName", packageName, "adPackage", adPackage, "appAd", appAd, "landscape", landscape);
    }

    public static void trackInAppImpression(String packageName, long messageId, String title, boolean landscape) {
        send("event_show_in_app_ad_details_page", "packageName", packageName, "mid", messageId, "title", title, "landscape", landscape);
    }

    public static void trackInAppClose(String packageName, String adPackage, boolean appAd, String action, float seconds) {
        send("event_close_in_app_ad_details_page", "packageName", packageName, "adPackage", adPackage, "appAd", appAd, "action", action, "time", seconds);
    }

    public static void trackInAppClose(String packageName, long messageId, String title, String action, float seconds) {
        send("event_close_in_app_ad_details_page", "packageName", packageName, "mid", messageId, "title", title, "action", action, "time", seconds);
    }

    public static void trackInstallStart() {
        FeatureManager.trackEvent("event_upgrade_install_start");
    }

    public static void trackInstallResult(String returnCode) {
        send("event_upgrade_install_result", "returnCode", returnCode);
    }

    public static void trackLaunch(String launchSource, boolean vpnAccess) {
        send("event_launch_home_page", "launchSource", launchSource, "vpnAccess", vpnAccess);
    }

    public static void trackLaunch(String packageName, String appName, String versionName, boolean running, String launchSource) {
        send("event_launch_package", "packageName", packageName, "appName", appName, "versionName", versionName, "running", running, "launchSource", launchSource);
    }

    public static void trackLaunchDuration(String packageName, String appName, String versionName, String cost) {
        send("event_launch_duration", "packageName", packageName, "appName", appName, "versionName", versionName, "cost", cost);
    }

    public static void trackNetworkType(String networkType) {
        send("event_upgrade_network_type", "networkType", networkType);
    }

    public static void trackProxyAction(String action) {
        send("event_vpn_page_click", "action", action);
    }

    public static void trackProxyDuration(long millis) {
        send("event_vpn_page_proxy_link_time", "duration", millis);
    }

    public static void trackProxyPageSource(String source) {
        send("event_show_vpn_page", "source", source);
    }

    public static void trackProxyPing(String state, int ping) {
        send("event_vpn_ping", "state", state, "ping", ping);
    }

    public static void trackRateApp() {
        FeatureManager.trackEvent("event_rate_app");
    }

    public static void trackSettingsClick(String key) {
        FeatureManager.trackSettingsClick(key);
    }

    public static void trackUninstall(String packageName, String label, String versionName) {
        send("event_confirm_delete_app", "packageName", packageName, "label", label, "versionName", versionName);
    }

    public static void trackUpgradeCheck() {
        FeatureManager.trackUpgradeShouldDo();
    }

    public static void trackX86Tips() {
        FeatureManager.trackX86Device();
    }
}
