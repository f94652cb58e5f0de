/*
 * Turns app, install, ad, offer and browser actions into named analytics events and ad records,
 * all sent through the TrackerClient singleton of DAApp. Most public methods start from one of
 * three base maps (channel only, channel plus an account flag, or channel plus location and build
 * data), add their own string entries, and pass the map to trackEventWithParams. Ad and offer
 * methods also build AdRecord, FbRecord, AmRecord or AfRecord objects and send them as timed
 * events through recordEvent. ConfigPreferences holds the persistent state: the last build-config
 * report time, once-only flags for first-use and attribution logging, and the stored ad network,
 * campaign and ad group. A "logShow" flag in NativeAd and Offer extras keeps show events from
 * being logged twice for the same object, and trackAttribution replaces the tracker's global
 * params on every call.
 */
package com.zenralix.parallel;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.zenralix.parallel.ads.AdConfig;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.FbNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.formats.OfferAdFormat;
import com.zenralix.parallel.ads.formats.PsOfferAdFormat;
import com.zenralix.parallel.ads.ResolveParams;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.model.AfRecord;
import com.zenralix.parallel.model.AmRecord;
import com.zenralix.parallel.model.BaseRecord;
import com.zenralix.parallel.model.FbRecord;
import com.zenralix.parallel.model.Offer;
import com.zenralix.parallel.ui.manager.AppEntry;
import com.zenralix.parallel.utility.AccountHelper;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.DownloadConfig;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ViewUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class is final and has only static members, so it is used through its static methods alone;
 * every send resolves TrackerClient.getInstance(DAApp.getInstance()) at call time, so DAApp must
 * already have an instance.
 */
public final class FeatureManager {
    /**
     * Each event constant's value is the event name the tracker receives; changing a value changes
     * what is reported, while renaming the constant does not, and the public ones are part of this
     * class's API.
     */
    private static final String EVENT_TOGGLE_GESTURE_SWITCHER = "event_toggle_gesture_switcher";
    private static final String EVENT_CONFIG_GESTURE_TRIGGER_REGION = "event_config_gesture_trigger_region";

    private static final String EVENT_REPORT_BUILD_CONFIG = "report_build_config";
    private static final String EVENT_LAUNCH_HOME_PAGE2 = "event_launch_home_page2";
    private static final String EVENT_DEBUT_CLOSE_CLEAN_RESULT_PAGE = "event_debut_close_clean_result_page";
    private static final String EVENT_CLOSE_CLEAN_RESULT_PAGE_WITH_WHITE_LIST = "event_close_clean_result_page_with_white_list";

    private static final String EVENT_NEW_GMS_ACCOUNT = "event_new_gms_account";
    private static final String EVENT_CONFIRM_ADD_APP = "event_confirm_add_app";
    private static final String EVENT_CONFIRM_DELETE_APP = "event_confirm_delete_app";
    private static final String EVENT_LAUNCH_PACKAGE = "event_launch_package";
    public static final String EVENT_SHOW_LAUNCH_MIDDLE_PAGE = "event_show_launch_middle_page";
    private static final String EVENT_CREATE_SINGLE_APP_SHORTCUT = "event_create_single_app_shortcut";
    private static final String EVENT_CLICK_FEEDBACK = "event_click_feedback";
    private static final String EVENT_CLICK_USER_WIZARD = "event_click_user_wizard";
    private static final String EVENT_FIRST_USE_DATE = "event_first_use_date";

    public static final String EVENT_BEGIN_SILENCE_INSTALL = "event_begin_silence_install";

    public static final String EVENT_SILENCE_RESULT = "event_begin_silence_result";

    public final static String EVENT_USER_VERSION_UPGRADE = "event_user_version_upgrade";

    private static final String EVENT_SHARE_CLICK_APP = "event_share_click_app";
    private static final String EVENT_INNER_GOOGLE_PLAY_START_DOWNLOAD = "event_inner_google_play_start_download";

    private static final String EVENT_AD_SUCCESS_INSTALL_TO_PARALLEL = "event_ad_success_install_to_parallel";
    private static final String EVENT_AD_SUCCESS_INSTALL_TO_SYSTEM = "event_ad_success_install_to_system";

    private static final String EVENT_AD_SERVER_GET_FAILURE = "event_ad_server_get_failure";
    private static final String EVENT_INTERSTITIALAD_LOAD = "event_interstitialad_load";
    private static final String EVENT_APPS_FLYER_ATTRIBUTION = "event_apps_flyer_attribution";
    private static final String EVENT_ATTRIBUTION_ERROR = "event_attribution_error";
    private static final String EVENT_LAUNCH_OUTER_GOOGLE_PLAY_APP_DETAILS_PAGE = "event_launch_outer_google_play_app_details_page";
    private static final String EVENT_CLICK_APP_FOR_DOWNLOAD = "event_click_app_for_download";
    private static final String EVENT_AD_PAGE_SHOW = "event_ad_page_show";

    public static final String EVENT_APP_FIRST_LAUNCH = "event_app_first_launch";
    public static final String EVENT_INSTALL_REFERRER_BROADCAST = "event_install_referrer_broadcast";
    private static final String EVENT_DETECTED_X86_DEVICE = "event_detected_x86_device";

    public static final String EVENT_SEARCH_APPS = "event_search_apps";
    public static final String EVENT_SETTING_CLICK_FOLLOW = "event_setting_click_follow";

    private static final String EVENT_SEARCH_RECORD = "event_search_record";

    private static final String EVENT_GIFT_BOX_SHOW = "event_gift_box_show";
    private static final String EVENT_HOME_CLICK_AD_CARD = "event_home_click_ad_card";

    private static final String EVENT_CLICK_AD_INVALID_AREA = "event_click_ad_invalid_area";

    private static final String EVENT_LAUNCH_CLONE_HOT_APP_PAGE = "event_launch_clone_hot_app_page";

    private static final String EVENT_INCOGNITO_LOAD_TIME = "event_incognito_load_time";
    private static final String INCOGNITO_FB_AD_LOAD_TIME = "incognitoFbLoadTime";
    private static final String INCOGNITO_AM_AD_LOAD_TIME = "incognitoAmLoadTime";
    private static final String EVENT_READ_MESSAGE_NOTIFICATION = "event_click_read_message_notification_ad";
    private static final String EVENT_AD_BACK_NOTIFICATION = "event_click_on_back_notification_ad";
    private static final String EVENT_NOTIFICATION = "event_click_notification_ad";
    private static final String EVENT_OFFER_TIPS_SHOW = "event_offer_tips_show";

    /**
     * Parameter-key constants hold the key names placed in event maps; the public ones can also be
     * used by code building maps of its own, so their values must stay the same for those maps to
     * match.
     */
    public static final String KEY_CLICK_SOURCE = "click_source";
    private static final String KEY_INCOGNITO_APP_TIME = "event_key_incognito_app_time";

    private static final String EVENT_NOTIFICATION_STATE_CHANGED = "event_notification_state_changed";

    private static final String EVENT_UPGRADE_SHOULD_DO = "event_upgrade_should_do";
    private static final String EVENT_UPGRADE_DOWNLOAD_FAIL = "event_upgrade_download_fail";
    private static final String EVENT_UPGRADE_BEGIN_DOWNLOAD = "event_upgrade_begin_download";
    private static final String EVENT_UPGRADE_DOWNLOAD_SUCCESS = "event_upgrade_download_success";

    private static final String EVENT_SHOW_IN_APP_AD_FLOAT_ICON = "event_show_in_app_ad_float_icon";
    private static final String EVENT_CLICK_IN_APP_FLOAT_ICON = "event_click_in_app_float_icon";
    private static final String EVENT_DRAG_TO_CLOSE_IN_APP_FLOAT_ICON = "event_drag_to_close_in_app_float_icon";
    private static final String EVENT_CLOSE_IN_APP_AD_FLOAT_ICON = "event_close_in_app_ad_float_icon";
    private static final String EVENT_DRAG_TO_MINIMIZE_IN_APP_FLOAT_ICON = "event_drag_to_minimize_in_app_float_icon";
    private static final String EVENT_SHOW_IN_APP_AD_DETAILS_PAGE = "event_show_in_app_ad_details_page";
    private static final String EVENT_CLOSE_IN_APP_AD_DETAILS_PAGE = "event_close_in_app_ad_details_page";
    private static final String EVENT_SHOW_NOTIFICATION_MESSAGE = "event_show_notification_message";
    private static final String EVENT_CLICK_NOTIFICATION_MESSAGE = "event_click_notification_message";
    private static final String EVENT_RECORD_INSTALL_CHANNEL_SOURCE = "event_record_install_channel_source";
    private static final String EVENT_SHOW_BROWSER_GUIDE = "event_show_browser_guide";
    private static final String EVENT_SHOW_BROWSER_GUIDE_CLICK = "event_show_browser_guide_click";
    private static final String EVENT_BROWSER_WEBSITES_CLICK = "event_browser_websites_click";
    private static final String EVENT_BROWSER_DOWNLOAD_DIALOG = "event_browser_download_dialog";
    private static final String EVENT_BROWSER_DOWNLOAD_DIALOG_CLICK_SAVE = "event_browser_download_dialog_click_save";
    private static final String EVENT_BROWSER_MENU_CLICK = "event_browser_menu_click";

    private static final String EVENT_BROWSER_EDIT_ACTION = "event_browser_edit_action";
    private static final String EVENT_BROWSER_EXIT_CLICK = "event_browser_exit_click";
    private static final String EVENT_BROWSER_BOOKMARK_CLICK = "event_browser_bookmark_click";
    private static final String EVENT_BROWSER_BOOKMARK_DELETE_CLICK = "event_browser_bookmark_delete_click";
    private static final String EVENT_BROWSER_CONTEXT_MENU_CLICK = "event_browser_context_menu_click";
    private static final String EVENT_BROWSER_CONTEXT_MENU_SAVE_IMAGE = "event_browser_context_menu_save_image";
    private static final String EVENT_BROWSER_MENU_COLLECTION = "event_browser_menu_collection";
    private static final String EVENT_BROWSER_HISTORY_CLICK = "event_browser_history_click";
    private static final String EVENT_BROWSER_HISTORY_URL_CLICK = "event_browser_history_url_click";
    private static final String EVENT_BROWSER_HISTORY_DELETE_CLICK = "event_browser_history_delete_click";
    private static final String EVENT_SHOW_BROWSER_PAGE = "event_show_browser_page";
    private static final String EVENT_BROWSER_LOAD_WEBSITE = "event_browser_load_website";

    private static final String EVENT_GUIDE_TOUR_WATCH_TIME = "event_click_guide_tour_start";

    private static final String EVENT_BROWSER_VPN_SWITCH = "event_browser_vpn_switch";
    private static final String EVENT_VPN_PAGE_CLICK = "event_vpn_page_click";
    private static final String EVENT_VPN_PROXY_LINK_TIME = "event_vpn_page_proxy_link_time";

    private static final String EVENT_SHOW_VPN_PAGE = "event_show_vpn_page";

    private static final String EVENT_SHOW_PRIVACY_INSTALL_PAGE = "event_show_privacy_install_page";

    private static final String EVERT_CLICK_OPERATING_CENTER_FUNCTION_BUTTONS = "event_click_operating_center_function_buttons";

    private static final String KEY_INSTALL_REFERRER = "installReferrer";

    /**
     * Carries the bucket computed by getUserDimen in both the build-config report and the
     * version-upgrade report.
     */
    private static final String KEY_USER_DIMEN = "user_dimen";

    public static final String EVENT_SHOW_THIRD_PARTY_APP_CRASH_DIALOG = "event_show_third_party_app_crash_dialog";

    public static final String EVENT_SHOW_64BIT_SUPPORT_INSTALL_GUIDE_PAGE = "event_show_64bit_support_install_guide_page";

    public static final String EVENT_CLICK_64BIT_SUPPORT_INSTALL_GUIDE_PAGE_BUTTON = "event_click_64bit_support_install_guide_page_button";

    private static final String EVENT_SHOW_SOCIAL_APPS_INVITE_PAGE = "event_show_social_apps_invite_page";

    private static final String EVENT_CLOSE_SOCIAL_APPS_INVITE_PAGE = "event_close_social_apps_invite_page";

    private static final String EVENT_CLICK_SOCIAL_APPS_INVITE_BTN = "event_click_social_apps_invite_btn";

    public static final String KEY_PACKAGE_NAME = "packageName";

    public static final String KEY_AD_CHANNEL = "adChannel";

    private static final String KEY_INSTALLER = "installer";

    private static final String KEY_SEND_REFERRER = "sendReferrer";
    private static final String KEY_INSTALL_SOURCE = "installSource";
    private static final String KEY_INSTALL_MODE = "event_key_install_mode";
    private static final String KEY_SEARCH_KEY = "event_key_search_key";

    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_ACTION = "action";

    private static final String KEY_IS_PACKAGE_MATCHED = "isPackageMatched";
    private static final String KEY_RESOLVE_PACKAGE = "resolvePackage";

    public static final String KEY_CLICK_KEY = "click_key";

    /**
     * One formatter shared by every call to trackNotificationShow; it renders a time with a
     * time-zone abbreviation, using Locale.CHINA symbols.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.CHINA);

    /**
     * Sends the build-config report off the calling thread, at most once per policy report
     * interval, measured against the time stored under "latest_report_build_config_time"; the
     * first-use-date check runs in the same task afterwards.
     */
    public static void reportBuildConfigAsync(final Context context) {
        // A new single-thread executor is created for each call, so each call's task runs on its
        // own worker thread.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        long lastReportTime = ConfigPreferences.getInstance().getLongWithDefault(
                                "latest_report_build_config_time");
                        long now = System.currentTimeMillis();
                        // Math.abs makes the check symmetric, so a stored time ahead of the clock
                        // also counts once the gap exceeds the interval. Example: with an interval
                        // of 3,600,000 ms and a stored time 4,000,000 ms away in either direction
                        // the report is sent; at 1,000,000 ms away it is skipped.
                        if (Math.abs(now - lastReportTime) > AdManager.policy
                                .getReportInterval()) {
                            // The report is wrapped in a tracker session start and stop, so the
                            // event is sent inside a session that this task opens and closes
                            // itself.
                            TrackerClient.getInstance(DAApp.getInstance()).onSessionStart();
                            reportBuildConfig(context);
                            TrackerClient.getInstance(DAApp.getInstance()).onSessionStop();
                            // The new time is stored only after the report returns; if
                            // reportBuildConfig throws, the time stays unchanged and the next call
                            // tries again.
                            ConfigPreferences.getInstance()
                                    .putLong2("latest_report_build_config_time", now);
                        }
                        // Runs on every call made in the process where DAApp.isMdServerProcess is
                        // true, whether or not the interval check passed; trackFirstUseDate
                        // applies its own once-only guard.
                        if (DAApp.isMdServerProcess()) {
                            trackFirstUseDate();
                        }
                    }
                });
        // shutdown accepts no new tasks but lets the submitted task finish, after which the worker
        // thread ends instead of staying idle.
        executor.shutdown();
    }

    /**
     * Sends an event with no parameters at all, so unlike the map-based helpers here no channel
     * entry is included.
     */
    public static void trackEvent(String key) {
        TrackerClient.getInstance(DAApp.getInstance()).trackEvent(key);
    }

    /**
     * Every map-based helper in this class ends here; the map is handed to the tracker as built,
     * so any null values that callers put in are passed along.
     */
    public static void trackEventWithParams(String event, Map<String,String> valuePair) {
        TrackerClient.getInstance(DAApp.getInstance()).trackEventWithParams(event, valuePair);
    }

    /**
     * Session start and stop delegate straight to the tracker; reportBuildConfigAsync uses the
     * tracker's pair directly around its own report.
     */
    public static void onSessionStart() {
        TrackerClient.getInstance(DAApp.getInstance()).onSessionStart();
    }

    public static void onSessionStop() {
        TrackerClient.getInstance(DAApp.getInstance()).onSessionStop();
    }

    /**
     * Base map for most UI events: a new ArrayMap holding only the channel entry, created fresh on
     * each call so entries from one event never appear in another.
     */
    private static Map<String, String> newEventParams() {
        Map<String, String> params = new ArrayMap<String, String>();
        addChannel(params);
        return params;
    }

    /**
     * Base map for account-related events: "isGPLogin" is "true" or "false" from AccountHelper at
     * send time, followed by the channel entry.
     */
    private static Map<String,String> newGpLoginParams() {
        final Map<String, String> params = new ArrayMap<>();
        boolean hasGPLogin = AccountHelper.getInstance().hasGoogleAccount();
        params.put("isGPLogin", String.valueOf(hasGPLogin));
        addChannel(params);
        return params;
    }

    // Buckets the device into 0..99 by its device id, or by a random id stored in the system settings.
    public static int getUserDimen(Context context) {
        int hashCode;
        // The device id is preferred; only when it is null or empty does the method fall back to a
        // random id kept in Settings.System, so the bucket stays the same across calls as long as
        // that setting is kept.
        String deviceId = DisplayUtils.getDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            String randomId = Settings.System.getString(context.getContentResolver(),
                    "com.zenralix.parallel.random_id");
            if (TextUtils.isEmpty(randomId)) {
                // 130 random bits printed in base 32 give a string of at most 26 characters; it is
                // written back right away so later calls hash the same id.
                randomId = new BigInteger(130, new SecureRandom()).toString(32);
                Settings.System.putString(context.getContentResolver(), "com.zenralix.parallel.random_id", randomId);
            }
            hashCode = randomId.hashCode();
        } else {
            hashCode = deviceId.hashCode();
        }
        // Example: a hash code of -1234 becomes 1234 and then bucket 34; a hash code of 5678 gives
        // bucket 78.
        return Math.abs(hashCode) % 100;
    }

    /**
     * Base map for upgrade and silent-install events: channel, last known location, application
     * flags, build fingerprint and product; it takes its context from DAApp rather than from a
     * parameter.
     */
    private static Map<String, String> newLocationParams() {
        Map<String, String> params = new ArrayMap<>();
        Context context = DAApp.getInstance().getApplicationContext();
        params.put("channel", "P1");
        Pair2<Double, Double> location = DisplayUtils.getLastLocation(
                context.getApplicationContext());
        // Without a last location both coordinates are sent as "0"; the longitude key is spelled
        // "Longitude" with a capital L, and anything reading these events has to use that
        // spelling.
        if (location != null) {
            params.put("latitude", String.valueOf(location.first.doubleValue()));
            params.put("Longitude", String.valueOf(location.second.doubleValue()));
        } else {
            params.put("latitude", "0");
            params.put("Longitude", "0");
        }
        // The flags value is the ApplicationInfo bitmask printed as a decimal integer.
        params.put("flags", String.valueOf(context.getApplicationInfo().flags));
        params.put("fingerprint", Build.FINGERPRINT);
        params.put("product", Build.PRODUCT);
        return params;
    }

    /**
     * The caller's key goes under KEY_CLICK_KEY on top of the channel-only base map.
     */
    public static void trackSettingsClick(String click_key) {
        Map<String, String> params = newEventParams();
        params.put(KEY_CLICK_KEY, click_key);
        trackEventWithParams("event_settings_click", params);
    }

    /**
     * The upgrade and silent-install helpers that follow all start from newLocationParams, so each
     * of their events carries location and build data next to its own fields.
     */
    public static void trackUpgradeShouldDo() {
        Map<String, String> params = newLocationParams();
        trackEventWithParams(EVENT_UPGRADE_SHOULD_DO, params);
    }

    /**
     * The reason text is passed through unchanged, so a null reason is sent as a null value.
     */
    public static void trackUpgradeDownloadFail(String reason) {
        Map<String, String> params = newLocationParams();
        params.put("reason", reason);
        trackEventWithParams(EVENT_UPGRADE_DOWNLOAD_FAIL, params);
    }

    public static void trackUpgradeBeginDownload(String networkType) {
        Map<String, String> params = newLocationParams();
        params.put("networktype", networkType);
        trackEventWithParams(EVENT_UPGRADE_BEGIN_DOWNLOAD, params);
    }

    public static void trackUpgradeDownloadSuccess() {
        Map<String, String> params = newLocationParams();
        trackEventWithParams(EVENT_UPGRADE_DOWNLOAD_SUCCESS, params);
    }

    public static void trackBeginSilenceInstall() {
        Map<String, String> params = newLocationParams();
        trackEventWithParams(EVENT_BEGIN_SILENCE_INSTALL, params);
    }

    /**
     * Lets callers send any event name on the location-based base map with no extra fields.
     */
    public static void trackCustomEvent(String event) {
        Map<String, String> params = newLocationParams();
        trackEventWithParams(event, params);
    }

    /**
     * The install result string goes under "installresult" exactly as given.
     */
    public static void trackSilenceResult(String result) {
        Map<String, String> params = newLocationParams();
        params.put("installresult", result);
        trackEventWithParams(EVENT_SILENCE_RESULT, params);
    }

    /**
     * Reports the result of adding an app, layering entries in a fixed order: account flag and
     * channel, package and device fields, then every entry from the stored AdRecord, and
     * installType last, so that value wins over any same-named entry from the record.
     */
    public static void trackConfirmAddApp(String pkgName, String label, String versionName,
            boolean result, String addSource, String installSource, boolean isGuideAdd) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("packageLabel", label);
        params.put("packageVersion", versionName);
        params.put("addSource", addSource);
        params.put("isGuide", isGuideAdd ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("packageAddResult", result ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("device_language", Locale.getDefault().getLanguage());
        params.put("device_country", Locale.getDefault().getCountry());

        // The record is looked up by the md server flag and package name; whether it is null
        // decides both the install-source rewrite and whether record entries are merged.
        final AdRecord adRecord = AppInstallManager.getInstance().getAdRecord(
                DAApp.getInstance().getMdServerFlag(), pkgName);
        // A successful "installTypeIncognito" add with no ad record is reported as
        // "installTypeManualIncognito"; a failed add, or one with a record, keeps the given
        // source. Example: result true, source "installTypeIncognito", no record gives
        // "installTypeManualIncognito".
        if (result && TextUtils.equals(installSource, "installTypeIncognito")
                && adRecord == null) {
            installSource = "installTypeManualIncognito";
        }
        if (adRecord != null) {
            // putAll replaces any earlier entry whose key also appears in the record's map with
            // the record's value.
            params.putAll(adRecord.toHashMap());
        }
        params.put("installType", installSource);
        trackEventWithParams(EVENT_CONFIRM_ADD_APP, params);
    }

    /**
     * Delete and shortcut events carry the same three package fields on the channel-only base map.
     */
    public static void trackConfirmDeleteApp(String pkgName, String label, String versionName) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("packageLabel", label);
        params.put("packageVersion", versionName);
        trackEventWithParams(EVENT_CONFIRM_DELETE_APP, params);
    }

    public static void trackCreateSingleAppShortcut(String pkgName, String label, String versionName) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("packageLabel", label);
        params.put("packageVersion", versionName);
        trackEventWithParams(EVENT_CREATE_SINGLE_APP_SHORTCUT, params);
    }

    /**
     * The show time is taken as an already-formatted string and sent unchanged.
     */
    public static void trackShowLaunchMiddlePage(String pkgName, String label,
            String versionName, String time) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("packageLabel", label);
        params.put("packageVersion", versionName);
        params.put("showTime", time);
        trackEventWithParams(EVENT_SHOW_LAUNCH_MIDDLE_PAGE, params);
    }

    /**
     * The "vpn" entry mirrors the static DownloadConfig.initialized value at send time rather than
     * a parameter, and the install source is the name AppInstallManager reports for the package.
     */
    public static void trackLaunchPackage(String pkgName, String label, String verName, boolean isRunning, String launchSource) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("packageLabel", label);
        params.put("packageVersion", verName);
        params.put("launchSource", launchSource);
        params.put("isRunning", isRunning ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("vpn", DownloadConfig.initialized ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        final String installType = AppInstallManager.getInstance().getInstallTypeName(pkgName);
        params.put(KEY_INSTALL_SOURCE, installType);
        trackEventWithParams(EVENT_LAUNCH_PACKAGE, params);
    }

    /**
     * Unlike trackLaunchPackage, the "vpn" entry here comes from the isVpn argument.
     */
    public static void trackLaunchHomePage(String launchSource, boolean isVpn) {
        final Map<String, String> params = newEventParams();
        params.put("launchSource", launchSource);
        params.put("vpn", isVpn ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        trackEventWithParams(EVENT_LAUNCH_HOME_PAGE2, params);
    }

    /**
     * The flag is sent as "true" or "false" under "enable".
     */
    public static void trackToggleGestureSwitcher(boolean turnOn){
        final Map<String, String> params = newEventParams();
        params.put("enable", String.valueOf(turnOn));
        trackEventWithParams(EVENT_TOGGLE_GESTURE_SWITCHER, params);
    }

    public static void trackConfigGestureTriggerRegion(String region){
        final Map<String, String> params = newEventParams();
        params.put("trigger_region", region);
        trackEventWithParams(EVENT_CONFIG_GESTURE_TRIGGER_REGION, params);
    }

    /**
     * Builds its own map rather than using newEventParams: channel, flavor and version fields are
     * literals here, not read from the package manager, so they change only when this code
     * changes.
     */
    public static void reportBuildConfig(Context context) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("channel", "P1");
        params.put("flavor", "P1");
        params.put("version_code", "34");
        params.put("version_name", "3.1.7070");

        // getUserDimen may write a new random id to Settings.System the first time no device id is
        // available, so this report can have that side effect.
        params.put(KEY_USER_DIMEN, String.valueOf(getUserDimen(context)));
        trackEventWithParams(EVENT_REPORT_BUILD_CONFIG, params);
    }

    /**
     * Carries the same fixed fields as reportBuildConfig plus the previous version code passed in
     * by the caller.
     */
    public static void trackUserVersionUpgrade(Context context, int oldVersion) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("old_version", String.valueOf(oldVersion));
        params.put("flavor", "P1");
        params.put("channel", "P1");
        params.put("version_code", "34");
        params.put("version_name", "3.1.7070");

        params.put(KEY_USER_DIMEN, String.valueOf(getUserDimen(context)));
        trackEventWithParams(EVENT_USER_VERSION_UPGRADE, params);
    }

    /**
     * The launch source is sent under "launchSource" on the channel-only base map.
     */
    public static void trackClickFeedback(String launchSource) {
        final Map<String, String> params = newEventParams();
        params.put("launchSource", launchSource);
        trackEventWithParams(EVENT_CLICK_FEEDBACK, params);
    }

    public static void trackClickUserWizard(String launchSource) {
        final Map<String, String> params = newEventParams();
        params.put("launchSource", launchSource);
        trackEventWithParams(EVENT_CLICK_USER_WIZARD, params);
    }

    /**
     * Treats null, the empty string and the literal text "null" in any letter case as missing;
     * trackAttribution relies on it for values that arrive as the word "null".
     */
    private static boolean isEmptyOrNullValue(String value) {
        return TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value);
    }

    /**
     * Every base map gets the same channel literal; a caller that later puts "channel" itself
     * replaces it.
     */
    private static void addChannel(Map<String, String> params) {
        params.put("channel", "P1");
    }

    /**
     * Sends locale language and country, brand, model, fingerprint, release name and API level
     * under the caller's event name.
     */
    public static void trackDeviceInfo(String eventName) {
        Map<String, String> params = newEventParams();
        params.put("device_language", Locale.getDefault().getLanguage());
        params.put("device_country", Locale.getDefault().getCountry());
        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceFingerprint", Build.FINGERPRINT);
        params.put("deviceVersion", Build.VERSION.RELEASE);
        params.put("deviceAPILevel", String.valueOf(Build.VERSION.SDK_INT));
        trackEventWithParams(eventName, params);
    }

    /**
     * Builds exactly the same map as trackDeviceInfo and sends it the same way.
     */
    public static void trackDeviceInfoAlt(String eventName) {
        final Map<String, String> params = newEventParams();
        params.put("device_language", Locale.getDefault().getLanguage());
        params.put("device_country", Locale.getDefault().getCountry());
        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceFingerprint", Build.FINGERPRINT);
        params.put("deviceVersion", Build.VERSION.RELEASE);
        params.put("deviceAPILevel", String.valueOf(Build.VERSION.SDK_INT));
        trackEventWithParams(eventName, params);
    }

    /**
     * Sends only the channel entry.
     */
    public static void trackNewGmsAccount() {
        Map<String, String> params = newEventParams();
        FeatureManager.trackEventWithParams(EVENT_NEW_GMS_ACCOUNT, params);
    }

    /**
     * The "installType" entry holds the gpInstalled boolean as "true" or "false", not an
     * install-type name.
     */
    public static void trackShareClickApp(String pkgName, String shareType, boolean gpInstalled) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("share_type", shareType);
        params.put("installType", String.valueOf(gpInstalled));
        trackEventWithParams(EVENT_SHARE_CLICK_APP, params);
    }

    /**
     * Builds the same contents as newEventParams plus package name and label, with the channel
     * added after the package fields.
     */
    public static void trackPackageEvent(String eventKey, String packageName, String label) {
        final Map<String, String> params = new ArrayMap<>();
        params.put(KEY_PACKAGE_NAME, packageName);
        params.put("packageLabel", label);
        addChannel(params);
        trackEventWithParams(eventKey, params);
    }

    /**
     * The source goes under KEY_INSTALL_SOURCE next to the package name.
     */
    public static void trackInnerGooglePlayStartDownload(String pkgName,
            String source) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put(KEY_INSTALL_SOURCE, source);
        trackEventWithParams(EVENT_INNER_GOOGLE_PLAY_START_DOWNLOAD, params);
    }

    /**
     * The login state is taken from the argument here rather than from AccountHelper, so it can
     * differ from the isGPLogin value other events send.
     */
    public static void trackLaunchOuterGooglePlayDetails(String pkgName,
            boolean isGPLogin, String launchSource) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("isGPLogin", isGPLogin ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("launchSource", launchSource);
        trackEventWithParams(EVENT_LAUNCH_OUTER_GOOGLE_PLAY_APP_DETAILS_PAGE, params);
    }

    /**
     * Builds a fastjson object describing a package for the caller and sends nothing itself;
     * "isGuide" is always false and the install source is stored under KEY_INSTALL_MODE.
     */
    public static JSONObject buildPackageJson(PackageInfo packageInfo, String addSource,
            String installSource) {
        JSONObject json = new JSONObject();
        json.put("pkgName", packageInfo.packageName);
        json.put("appName", ViewUtils.getAppLabel(packageInfo));
        json.put("versionName", packageInfo.versionName);
        json.put("isGuide", false);
        json.put("addSource", addSource);
        json.put(KEY_INSTALL_MODE, installSource);
        return json;
    }

    /**
     * Sends the caller's event name with "isGuide" as "true" or "false".
     */
    public static void trackGuideEvent(String eventName, boolean isGuideAdd) {
        final Map<String, String> params = newEventParams();
        params.put("isGuide", isGuideAdd ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        trackEventWithParams(eventName, params);
    }

    /**
     * Sends the same device fields as trackDeviceInfo, plus the package name.
     */
    public static void trackDeviceEventWithPackage(String eventName, String pkgName) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("device_language", Locale.getDefault().getLanguage());
        params.put("device_country", Locale.getDefault().getCountry());
        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceFingerprint", Build.FINGERPRINT);
        params.put("deviceVersion", Build.VERSION.RELEASE);
        params.put("deviceAPILevel", String.valueOf(Build.VERSION.SDK_INT));
        trackEventWithParams(eventName, params);
    }

    /**
     * The result boolean goes under "result" on the account-flag base map.
     */
    public static void trackResultEvent(String event, boolean result) {
        Map<String, String> params = newGpLoginParams();
        params.put("result", String.valueOf(result));
        trackEventWithParams(event, params);
    }

    /**
     * Builds an AdRecord with the page id, the given id as tid and event type "1", and sends it
     * both as a timed record and merged into the page-show event.
     */
    public static void trackAdPageShow(int pageId, String appsFlyerId) {
        final Map<String, String> params = newGpLoginParams();
        final AdRecord baseRecord =
                new AdRecord.Builder().setPageId(String.valueOf(pageId)).setTid(appsFlyerId)
                        .setEventType("1").build();
        params.putAll(baseRecord.toHashMap());
        recordEvent(baseRecord);
        trackEventWithParams(EVENT_AD_PAGE_SHOW, params);
    }

    /**
     * adRecord must be non-null, since its package name is read first; it is stamped with the
     * current time before merging, so both the named event and the timed record carry that time,
     * and the caller's record object keeps the new value.
     */
    public static void trackClickAppForDownload(String label, String source,
            AdRecord adRecord) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_PACKAGE_NAME, adRecord.getPkgName());
        params.put("packageLabel", label);
        params.put("downloadSource", source);

        adRecord.setEventTime(String.valueOf(System.currentTimeMillis()));
        params.putAll(adRecord.toHashMap());
        FeatureManager.trackEventWithParams(EVENT_CLICK_APP_FOR_DOWNLOAD, params);

        recordEvent(adRecord);
    }

    public static void trackResolveResult(BaseRecord record, ResolveParams resolveParams) {
        // Only negative statuses become an error code. Example: status -3 gives "-3"; status 0 or
        // any positive value gives null.
        final String errCode = resolveParams.status < 0 ? String.valueOf(resolveParams.status) :
                null;
        final Map<String, String> params = new ArrayMap<String, String>();
        params.put("result", String.valueOf(resolveParams.verified));
        params.put("referrer", String.valueOf(resolveParams.referrer));
        params.put("errorCode", errCode);
        params.put("errorMsg", resolveParams.errorMessage);
        params.put(KEY_IS_PACKAGE_MATCHED, String.valueOf(resolveParams.success));
        params.put(KEY_RESOLVE_PACKAGE, resolveParams.id);
        params.put(KEY_AD_CHANNEL, resolveParams.channel);
        params.putAll(record.toHashMap());
        recordEvent(record);
    }

    /**
     * Reports an ad-driven install. With a stored AdRecord, its interval, click URL, event type
     * and time are updated and it is sent as a named event and a timed record; without one, a bare
     * record of type "21" with the package and the default ad type is sent as a timed record only.
     */
    public static void trackAdInstallResult(String type, final String packageName){
        final AdRecord builder = AppInstallManager.getInstance().getAdRecord(
                DAApp.getInstance().getMdServerFlag(), packageName);
        // "hasReferrer" is "true" only when AppInstallManager holds a non-empty referrer for the
        // package.
        boolean sendReferrer
                = !TextUtils.isEmpty(AppInstallManager.getInstance().getInstallReferrer(packageName));
        if (builder != null) {

            // The stored event time must be numeric text: a null or non-numeric value makes
            // Long.parseLong throw NumberFormatException, which is not caught here. The interval
            // is set only for a positive stamp, e.g. stored 1,000 and now 4,000 gives "3000".
            final long eventTimeStamp = Long.parseLong(builder.getEventTime());
            if (eventTimeStamp > 0) {
                builder.setEventInterval(
                        String.valueOf(Math.abs(System.currentTimeMillis() - eventTimeStamp)));
            }
            // The interval has already been computed from the old event time, which is why the
            // event time is overwritten with the current time only after it.
            builder.setClickUrl(AppInstallManager.getInstance().getInstallSource(packageName));
            builder.setEventType(type);
            builder.setEventTime(String.valueOf(System.currentTimeMillis()));
            final Map<String, String> params = newGpLoginParams();
            params.putAll(builder.toHashMap());
            params.put("hasReferrer", java.lang.Boolean.toString(sendReferrer));
            // Type "5" selects the system-install event and may also log a screen key for page ids
            // "15" or "14"; any other type selects the parallel-install event.
            if (TextUtils.equals(type, "5")) {
                trackEventWithParams(EVENT_AD_SUCCESS_INSTALL_TO_SYSTEM,
                        params);
                if (TextUtils.equals(builder.getPageId(), "15")) {
                    trackScreen("wzmzr5");
                } else if (TextUtils.equals(builder.getPageId(), "14")) {
                    trackScreen("uzwvne");
                }
            } else {
                trackEventWithParams(EVENT_AD_SUCCESS_INSTALL_TO_PARALLEL,
                        params);
            }

            recordEvent(builder);
        } else {
            AdRecord.Builder recordBuilder = new AdRecord.Builder()
                    .setEventType("21")
                    .setPkgName(packageName)
                    .setAdType(String.valueOf(AdConfig.defaultAdType));
            recordEvent(recordBuilder.build());
        }
    }

    /**
     * Requires a non-null adRecord whose event time is numeric text, for the same parse as
     * trackAdInstallResult; the record is updated, sent as a timed record with type "4", and its
     * entries are merged into the first-launch event.
     */
    public static void trackAppFirstLaunch(String pkgName, String installer, AdRecord adRecord,
            String referrer, boolean sendReferrer) {
        String installSource
                = AppInstallManager.getInstance().getInstallSource(pkgName);
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put(KEY_INSTALLER, installer);
        params.put("referrer", referrer);
        params.put(KEY_SEND_REFERRER, Boolean.toString(sendReferrer));

        // The interval is computed from the previous event time before that time is replaced with
        // now. Example: previous 10,000 and now 25,000 gives an interval of "15000".
        final long eventTimeStamp = Long.parseLong(adRecord.getEventTime());
        if (eventTimeStamp > 0) {
            adRecord.setEventInterval(
                    String.valueOf(Math.abs(System.currentTimeMillis() - eventTimeStamp)));
        }
        adRecord.setSendReferrer(sendReferrer);
        adRecord.setReferrer(referrer);
        adRecord.setClickUrl(installSource);
        adRecord.setEventTime(String.valueOf(System.currentTimeMillis()));
        adRecord.setEventType("4");
        params.putAll(adRecord.toHashMap());
        recordEvent(adRecord);
        FeatureManager.trackEventWithParams(EVENT_APP_FIRST_LAUNCH, params);
    }

    /**
     * The record is stamped with the current time and type "41", then sent both merged into the
     * broadcast event and as a timed record.
     */
    public static void trackInstallReferrerBroadcast(String pkgName, String installReferrer,
            String innerAndroidId, String innerGoogleAccount, AdRecord adRecord) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("innerAndroidId", innerAndroidId);
        params.put(KEY_INSTALL_REFERRER, installReferrer);
        params.put("innerGoogleAccount", innerGoogleAccount);

        adRecord.setEventTime(String.valueOf(System.currentTimeMillis()));
        adRecord.setEventType("41");
        params.putAll(adRecord.toHashMap());
        FeatureManager.trackEventWithParams(EVENT_INSTALL_REFERRER_BROADCAST, params);

        recordEvent(adRecord);
    }

    /**
     * Describes the device's hardware and build for the x86 detection event, on the account-flag
     * base map.
     */
    public static void trackX86Device() {
        final Map<String, String> params = newGpLoginParams();

        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceProduct", Build.PRODUCT);
        params.put("deviceManufacturer", Build.MANUFACTURER);
        params.put("deviceFingerprint", Build.FINGERPRINT);
        params.put("deviceVersion", Build.VERSION.RELEASE);
        params.put("deviceAPILevel", String.valueOf(Build.VERSION.SDK_INT));
        params.put("deviceType", Build.TYPE);
        // Build.SUPPORTED_ABIS exists from API 21; older devices report CPU_ABI and CPU_ABI2
        // joined instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            params.put("deviceSupportedABIs", ViewUtils.joinArray(Build.SUPPORTED_ABIS));
        } else {
            params.put("deviceSupportedABIs", ViewUtils
                    .joinArray(new String[]{Build.CPU_ABI, Build.CPU_ABI2}));
        }

        FeatureManager.trackEventWithParams(EVENT_DETECTED_X86_DEVICE, params);
    }

    /**
     * The search text and install mode are stored under the KEY_SEARCH_KEY and KEY_INSTALL_MODE
     * keys.
     */
    public static void trackSearchApps(String name, String installMode) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_INSTALL_MODE, installMode);
        params.put(KEY_SEARCH_KEY, name);
        trackEventWithParams(EVENT_SEARCH_APPS, params);
    }

    /**
     * Sends the caller's event name with only the install mode added to the account-flag base map.
     */
    public static void trackInstallModeEvent(String event, String installMode) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_INSTALL_MODE, installMode);
        trackEventWithParams(event, params);
    }

    /**
     * Sends the same device fields as trackDeviceInfo under the follow-click event.
     */
    public static void trackSettingClickFollow() {
        final Map<String, String> params = newEventParams();
        params.put("device_language", Locale.getDefault().getLanguage());
        params.put("device_country", Locale.getDefault().getCountry());
        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceFingerprint", Build.FINGERPRINT);
        params.put("deviceVersion", Build.VERSION.RELEASE);
        params.put("deviceAPILevel", String.valueOf(Build.VERSION.SDK_INT));
        trackEventWithParams(EVENT_SETTING_CLICK_FOLLOW, params);
    }

    /**
     * The error type and install mode are added under "errorType" and KEY_INSTALL_MODE.
     */
    public static void trackErrorTypeEvent(String event, String installMode, String errorType) {
        final Map<String, String> params = newGpLoginParams();
        params.put("errorType", errorType);
        params.put(KEY_INSTALL_MODE, installMode);
        trackEventWithParams(event, params);
    }

    /**
     * A null record is ignored; otherwise the record's map is sent as a timed event named by its
     * category.
     */
    public static void recordEvent(BaseRecord baseRecord) {
        if (baseRecord != null) {
            TrackerClient.getInstance(DAApp.getInstance()).trackTimedEvent(
                    baseRecord.getCategory(), baseRecord.toHashMap());
        }
    }

    /**
     * This overload is chosen at compile time for arguments typed as AdRecord and behaves the same
     * way: null is ignored, otherwise category and map go to trackTimedEvent.
     */
    public static void recordEvent(AdRecord record) {
        if (record != null) {
            TrackerClient.getInstance(DAApp.getInstance()).trackTimedEvent(
                    record.getCategory(), record.toHashMap());
        }
    }

    /**
     * No channel entry is added. Pairs are applied in order, so a repeated key keeps its last
     * value, e.g. ("a","1") then ("a","2") sends a=2; no pairs sends an empty map.
     */
    public static void trackWithPairs(String event, Pair<String, String>... pairs) {
        final Map<String, String> params = new ArrayMap<>();
        for (Pair<String, String> pair : pairs) {
            params.put(pair.first, pair.second);
        }
        trackEventWithParams(event, params);
    }

    /**
     * A null error is ignored; the error's message may itself be null and is sent as such.
     */
    public static void trackServerFailure(VolleyError error) {
        if (error != null) {
            final Map<String, String> params = newGpLoginParams();
            params.put("message", error.getMessage());
            FeatureManager.trackEventWithParams(EVENT_AD_SERVER_GET_FAILURE, params);
        }
    }

    /**
     * Turns a loaded NativeAd into a timed record: FbNativeAd gives an FbRecord of type "54" with
     * its placement id, EmptyNativeAd gives an AmRecord of type "64" with its unit id, and null or
     * any other subclass produces nothing. Values come from the ad's extras bundle, where missing
     * numbers read as 0 and missing strings as null.
     */
    public static void trackNativeAdLoad(NativeAd builder) {
        AmRecord amB = null;
        FbRecord fbB = null;

        if (builder != null) {
            if (builder instanceof FbNativeAd) {
                if (builder != null && builder instanceof FbNativeAd) {
                    long createTime = builder.getExtras().getLong("createTime");
                    long loadedTime = builder.getExtras().getLong("loadedTime");

                    int pageId = builder.getExtras().getInt("pageId");
                    String fbPlacementId = builder.getExtras().getString("fbPlacementId");

                    // The time cost is left null when loadedTime is 0 or negative, such as when
                    // the "loadedTime" extra is missing.
                    fbB = new FbRecord.Builder().setTimeStamp(createTime)
                            .setEffective(builder.isExpired()).setPageId(String.valueOf(pageId))
                            .setEffective(false)
                            .setEventType("54")
                            .setFbPlacementId(fbPlacementId)
                            .setTimeCost(loadedTime > 0 ? String.valueOf(loadedTime) : null)
                            .build();
                }
                recordEvent(fbB);
            } else if (builder instanceof EmptyNativeAd) {
                if (builder != null && builder instanceof EmptyNativeAd) {
                    long createTime = builder.getExtras().getLong("createTime");
                    long loadedTime = builder.getExtras().getLong("loadedTime");

                    int pageId = builder.getExtras().getInt("pageId");
                    String adMobUnitId = builder.getExtras().getString("adMobUnitId");

                    amB = new AmRecord.Builder().setTimeStamp(createTime)
                            .setEffective(builder.isExpired()).setPageId(String.valueOf(pageId))
                            .setEffective(false)
                            .setEventType("64")
                            .setAdMobUnitId(adMobUnitId)
                            .setTimeCost(loadedTime > 0 ? String.valueOf(loadedTime) : null)
                            .build();
                }
                recordEvent(amB);
            }
        }

    }

    /**
     * Builds an FbRecord of type "51" with the error code and placement id and sends it as a timed
     * record; no named event is sent.
     */
    public static void trackFbError(int errCode, int pageId, String fbPlacementId) {
        FbRecord fbB = new FbRecord.Builder().setEventType("51")
                .setPageId(String.valueOf(pageId))
                .setFbErrCode(String.valueOf(errCode))
                .setFbPlacementId(fbPlacementId)
                .build();

        recordEvent(fbB);
    }

    /**
     * Like trackNativeAdLoad but also records the ad source from getTypeId and the effective flag
     * from isExpired; the same two subclasses are handled and any other ad produces nothing.
     */
    public static void trackNativeAdCost(NativeAd builder) {
        AmRecord amB = null;
        FbRecord fbB = null;
        int pageId;
        long loadedTime;
        long createTime;
        String fbPlacementId;
        String adMobUnitId;

        if (builder != null) {
            if (builder instanceof FbNativeAd) {
                if (builder != null && builder instanceof FbNativeAd) {
                    pageId = builder.getExtras().getInt("pageId");
                    loadedTime = builder.getExtras().getLong("loadedTime");
                    createTime = builder.getExtras().getLong("createTime");
                    fbPlacementId = builder.getExtras().getString("fbPlacementId");

                    fbB = new FbRecord.Builder().setPageId(String.valueOf(pageId))
                            .setAdSource(String.valueOf(builder.getTypeId()))
                            .setEffective(builder.isExpired())
                            .setFbPlacementId(fbPlacementId)
                            .setTimeStamp(createTime)
                            .setEventType("54")
                            .setTimeCost(loadedTime > 0 ? String.valueOf(loadedTime) : null)
                            .build();
                }

                recordEvent(fbB);
            } else if (builder instanceof EmptyNativeAd) {
                if (builder != null && builder instanceof EmptyNativeAd) {
                    pageId = builder.getExtras().getInt("pageId");
                    loadedTime = builder.getExtras().getLong("loadedTime");
                    createTime = builder.getExtras().getLong("createTime");
                    adMobUnitId = builder.getExtras().getString("adMobUnitId");

                    // In this branch the time cost is always sent, so a missing "loadedTime" extra
                    // appears as "0" instead of null.
                    amB = new AmRecord.Builder().setPageId(String.valueOf(pageId))
                            .setAdSource(String.valueOf(builder.getTypeId()))
                            .setEffective(builder.isExpired())
                            .setAdMobUnitId(adMobUnitId)
                            .setTimeStamp(createTime)
                            .setEventType("64")
                            .setTimeCost(String.valueOf(loadedTime))
                            .build();
                }

                recordEvent(amB);
            }
        }
    }

    /**
     * The search content is sent as given under "content".
     */
    public static void trackSearchRecord(String content) {
        final Map<String, String> params = newGpLoginParams();
        params.put("content", content);
        trackEventWithParams(EVENT_SEARCH_RECORD, params);
    }

    /**
     * The ad must be non-null. "logShow" defaults to true when absent and is set to false after
     * logging, so a second call for the same ad object sends nothing; the ad type is the ordinal
     * of the ad's type.
     */
    public static void trackGiftBoxShow(NativeAd builder) {
        if (builder.getExtras().getBoolean("logShow", true)) {
            final Map<String, String> params = newGpLoginParams();
            int policyId = builder.getExtras().getInt("policyId");
            int pageId = builder.getExtras().getInt("pageId");
            String adMobUnitId = builder.getExtras().getString("adMobUnitId");
            String fbPlacementId = builder.getExtras().getString("fbPlacementId");

            AdRecord baseRecord =
                    new AdRecord.Builder().setPolicyId(String.valueOf(policyId))
                            .setPageId(String.valueOf(pageId))
                            .setEventType("11")
                            .setAdType(String.valueOf(builder.getType().getOrdinal()))
                            .setAdMobUnitId(adMobUnitId)
                            .setFbPlacementId(fbPlacementId).build();

            params.putAll(baseRecord.toHashMap());
            recordEvent(baseRecord);
            trackEventWithParams(EVENT_GIFT_BOX_SHOW, baseRecord.toHashMap());

            builder.getExtras().putBoolean("logShow", false);
        }
    }

    /**
     * Has no once-only guard, so every call sends a type "12" record both as a timed record and as
     * the home-click event.
     */
    public static void trackHomeClickAd(NativeAd builder) {

        int policyId = builder.getExtras().getInt("policyId");
        int pageId = builder.getExtras().getInt("pageId");
        String adMobUnitId = builder.getExtras().getString("adMobUnitId");
        String fbPlacementId = builder.getExtras().getString("fbPlacementId");

        AdRecord baseRecord =
                new AdRecord.Builder().setPolicyId(String.valueOf(policyId))
                        .setPageId(String.valueOf(pageId))
                        .setEventType("12")
                        .setAdType(String.valueOf(builder.getType().getOrdinal()))
                        .setAdMobUnitId(adMobUnitId)
                        .setFbPlacementId(fbPlacementId).build();

        recordEvent(baseRecord);
        trackEventWithParams(EVENT_HOME_CLICK_AD_CARD, baseRecord.toHashMap());
    }

    /**
     * Sends "isGuide" as "true" or "false" and the launch source.
     */
    public static void trackCloneHotAppPage(boolean isGuide, String launchSource) {
        final Map<String, String> params = newEventParams();
        params.put("isGuide", isGuide ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("launchSource", launchSource);
        trackEventWithParams(EVENT_LAUNCH_CLONE_HOT_APP_PAGE, params);
    }

    /**
     * The three times are sent as given, with no unit conversion.
     */
    public static void trackIncognitoLoadTime(long appTime, long fbLoadTime, long amLoadTime) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_INCOGNITO_APP_TIME, String.valueOf(appTime));
        params.put(INCOGNITO_FB_AD_LOAD_TIME, String.valueOf(fbLoadTime));
        params.put(INCOGNITO_AM_AD_LOAD_TIME, String.valueOf(amLoadTime));
        trackEventWithParams(EVENT_INCOGNITO_LOAD_TIME, params);
    }

    /**
     * The ad type integer is sent as decimal text under KEY_AD_TYPE.
     */
    public static void trackReadMessageAd(String packageName, int adType) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, packageName);
        params.put(KEY_AD_TYPE, String.valueOf(adType));
        trackEventWithParams(EVENT_READ_MESSAGE_NOTIFICATION, params);
    }

    public static void trackBackNotificationAd(String packageName, int adType) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, packageName);
        params.put(KEY_AD_TYPE, String.valueOf(adType));
        trackEventWithParams(EVENT_AD_BACK_NOTIFICATION, params);
    }

    /**
     * The source goes under KEY_CLICK_SOURCE next to package and ad type.
     */
    public static void trackNotificationAd(String source, String packageName, int adType) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_CLICK_SOURCE, source);
        params.put(KEY_PACKAGE_NAME, packageName);
        params.put(KEY_AD_TYPE, String.valueOf(adType));
        trackEventWithParams(EVENT_NOTIFICATION, params);
    }

    /**
     * The watch time is sent as given, with no unit conversion.
     */
    public static void trackGuideTourStart(long watchTime) {
        final Map<String, String> params = newEventParams();
        params.put("watchTime", String.valueOf(watchTime));
        trackEventWithParams(EVENT_GUIDE_TOUR_WATCH_TIME, params);
    }

    /**
     * The close style goes under "closeMethod".
     */
    public static void trackDebutClose(String closeStyle) {
        final Map<String, String> params = newEventParams();
        params.put("closeMethod", closeStyle);
        trackEventWithParams(EVENT_DEBUT_CLOSE_CLEAN_RESULT_PAGE, params);
    }

    public static void trackCloseWhiteList(String closeStyle) {
        final Map<String, String> params = newEventParams();
        params.put("closeMethod", closeStyle);
        trackEventWithParams(EVENT_CLOSE_CLEAN_RESULT_PAGE_WITH_WHITE_LIST, params);
    }

    /**
     * The source goes under "open_method" on a literal event name rather than a constant.
     */
    public static void trackOneTapCleanPage(String source) {
        final Map<String, String> params = newEventParams();
        params.put("open_method", source);
        trackEventWithParams("event_launch_one_tap_clean_page", params);
    }

    /**
     * Only failures are recorded; a type "9" record takes its fields from the caller's map under
     * "pageId", "loadTime", "policyId" and "exception", and any missing key leaves that field
     * null.
     */
    public static void trackAdLoadFailure(boolean success, Map<String, String> params) {
        if (!success) {
            recordEvent(new AdRecord.Builder().setEventType("9")
                    .setPageId(params.get("pageId"))
                    .setTimeCost(params.get("loadTime"))
                    .setPolicyId(params.get("policyId"))
                    .setErrMsg(params.get("exception"))
                    .build());
        }
    }

    /**
     * Writes "result" into the caller's map before sending, so the map must be non-null and
     * mutable, and the caller sees the added entry afterwards.
     */
    public static void trackInterstitialLoad(boolean result, Map<String, String> params) {
        params.put("result", String.valueOf(result));
        trackEventWithParams(EVENT_INTERSTITIALAD_LOAD, params);
    }

    /**
     * AdManager.policy converts the ad into a record; the type is set to "8" before it is sent
     * both as a timed record and as the invalid-area event.
     */
    public static void trackInvalidAreaClick(NativeAd nativeAd) {
        final AdRecord adRecord = AdManager.policy.toAdRecord(nativeAd);
        adRecord.setEventType("8");
        recordEvent(adRecord);
        trackEventWithParams(EVENT_CLICK_AD_INVALID_AREA, adRecord.toHashMap());
    }

    /**
     * Sends only a timed record of type "7" built by AdManager.policy; no named event is sent.
     */
    public static void trackAdRecord7(NativeAd builder) {
        final AdRecord baseRecord = AdManager.policy.toAdRecord(builder);
        baseRecord.setEventType("7");
        recordEvent(baseRecord);
    }

    /**
     * A null entry is ignored; the entry's label is cast to String for the "packageLabel" value.
     */
    public static void trackAppEntry(String event, AppEntry appEntry) {
        if (appEntry != null) {
            final Map<String, String> params = newEventParams();
            params.put("packageLabel", (String) appEntry.label);
            params.put(KEY_PACKAGE_NAME, appEntry.packageName);
            trackEventWithParams(event, params);
        }
    }

    /**
     * Passes the key straight to the tracker's screen tracking.
     */
    public static void trackScreen(String key) {
        TrackerClient.getInstance(DAApp.getInstance()).trackScreen(key);
    }

    /**
     * The offer must be non-null because its fields are read directly; the ad source is fixed to
     * "6", the event time is the current time, and the event type may be null, as trackOfferClose
     * passes.
     */
    public static AdRecord buildOfferRecord(Offer offer, int pageId, String eventType) {
        return new AdRecord.Builder()
                .setPageId(String.valueOf(pageId))
                .setPkgName(offer.pkgName)
                .setPayout(offer.payout)
                .setAppId(offer.appId)
                .setAppIdPs(offer.appIdPs)
                .setOfferSrc(offer.offerSrc)
                .setOfferId(offer.offerId)
                .setEcpm(String.valueOf(offer.ecpm))
                .setPsCid(String.valueOf(offer.psCid))
                .setCap(offer.cap)
                .setEventType(eventType)
                .setAdSource("6")
                .setEventTime(String.valueOf(System.currentTimeMillis()))
                .setReason_app(offer.reason_app)
                .build();
    }

    /**
     * A null ad gives an empty AdRecord. Otherwise fields come from the ad's extras, the event
     * type falls back to "2" when the "eventType" extra is null or empty, and the ad source is
     * fixed to "7".
     */
    public static AdRecord buildPsOfferRecord(PsOfferAdFormat ad, int pageId) {
        final AdRecord adRecord;
        if (ad == null) {
            adRecord = new AdRecord();
        } else {
            final Bundle extras = ad.getExtras();
            String policyId = String.valueOf(extras.getInt("policyId"));
            long creationTime = extras.getLong("createTime");
            int fromPageId = extras.getInt("fromPageId");
            String rowId = extras.getString("rowId");
            String colId = extras.getString("colId");
            String eventType = extras.getString("eventType");
            String clickPos = extras.getString("clickPos");
            if (TextUtils.isEmpty(eventType)) {
                eventType = "2";
            }
            final AdRecord.Builder builder = new AdRecord.Builder();
            builder.setPolicyId(policyId)
                    .setPageId(String.valueOf(pageId))
                    .setRowId(rowId)
                    .setColId(colId)
                    .setAdSource("7")
                    .setTimeStamp(creationTime)
                    .setClickPos(clickPos)
                    .setEventTime(String.valueOf(System.currentTimeMillis()))
                    .setAdType(String.valueOf(ad.getType().getOrdinal()))
                    .setPkgName(ad.getPackageName())
                    .setAppId(ad.getAppId())
                    .setAppIdPs(ad.getAppIdPs())
                    .setPsCid(String.valueOf(ad.getPsCid()))
                    .setEventType(eventType)
                    .setReason_app(ad.getReasonApp());

            // Bundle.getInt returns 0 for a missing key, so fromPageId is set only when the extra
            // holds a positive value.
            if (fromPageId > 0) {
                builder.setFromPageId(String.valueOf(fromPageId));
            }
            adRecord = builder.build();
        }
        return adRecord;
    }

    /**
     * Follows the same layout as buildPsOfferRecord, except that the ad type is always the APP
     * ordinal and the store id is used as the package name.
     */
    public static AdRecord buildOfferAdRecord(OfferAdFormat ad, int pageId) {
        final AdRecord adRecord;
        if (ad == null) {
            adRecord = new AdRecord();
        } else {
            final Bundle extras = ad.getExtras();
            String policyId = String.valueOf(extras.getInt("policyId"));
            long creationTime = extras.getLong("createTime");
            int fromPageId = extras.getInt("fromPageId");
            String rowId = extras.getString("rowId");
            String colId = extras.getString("colId");
            String eventType = extras.getString("eventType");
            String clickPos = extras.getString("clickPos");
            // Same fallback as in buildPsOfferRecord: a null or empty "eventType" extra becomes
            // "2".
            if (TextUtils.isEmpty(eventType)) {
                eventType = "2";
            }
            final AdRecord.Builder builder = new AdRecord.Builder();
            builder.setPolicyId(policyId)
                    .setPageId(String.valueOf(pageId))
                    .setRowId(rowId)
                    .setColId(colId)
                    .setAdSource("7")
                    .setTimeStamp(creationTime)
                    .setClickPos(clickPos)
                    .setEventTime(String.valueOf(System.currentTimeMillis()))
                    .setAdType(String.valueOf(OfferAdFormat.AdType.APP.getOrdinal()))
                    .setPkgName(ad.getStoreId())
                    .setAppId(ad.getAppId())
                    .setAppIdPs(ad.getAppIdPs())
                    .setPsCid(String.valueOf(ad.getPsCid()))
                    .setEventType(eventType)
                    .setReason_app(ad.getReasonApp());

            if (fromPageId > 0) {
                builder.setFromPageId(String.valueOf(fromPageId));
            }
            adRecord = builder.build();
        }
        return adRecord;
    }

    /**
     * A null offer is ignored, and "logShow" makes each offer log its show once. The type "1"
     * record is sent as "event_ad_show_app" and as a timed record, followed by an AfRecord that
     * takes its page id from the offer, not from the pageId argument.
     */
    public static void trackOfferShow(Offer offer, int pageId, int portId) {
        if (offer != null && offer.getExtra().getBoolean("logShow", true)) {
            final AdRecord adRecord = buildOfferRecord(offer, pageId, "1");
            TrackerClient.getInstance(DAApp.getInstance()).trackEventWithParams(
                    "event_ad_show_app", adRecord.toHashMap());
            recordEvent(adRecord);

            offer.getExtra().putBoolean("logShow", false);

            final AfRecord.Builder builder =
                    new AfRecord.Builder().setPageId(String.valueOf(offer.pageId))
                            .setEventTime(String.valueOf(System.currentTimeMillis()))
                            .setTimeCost(String.valueOf(offer.loadedTime))
                            .setTimeStamp(offer.createTime).setPortId(String.valueOf(portId))
                            .setEffective(true);
            // Math.abs keeps the age non-negative when createTime lies ahead of the clock.
            // Example: an age of 7,000 ms gives type "73" with timeInCache "7000"; 3,000 ms gives
            // type "72" and no timeInCache.
            long inCacheTime = Math.abs(System.currentTimeMillis() - offer.createTime);
            // Offers kept in the cache for more than five seconds are reported separately.
            if (inCacheTime > 5000L) {
                builder.setTimeInCache(String.valueOf(inCacheTime));
                builder.setEventType("73");
            } else {
                builder.setEventType("72");
            }

            recordEvent(builder.build());
        }
    }

    /**
     * A null offer is ignored; otherwise a type "2" record is built and sent through
     * trackOfferClickRecord.
     */
    public static void trackOfferClick(Offer offer, int pageId) {
        if (offer != null) {
            trackOfferClickRecord(buildOfferRecord(offer, pageId, "2"));
        }
    }

    /**
     * The record's type is forced to "2" whatever it held before, and the caller's record object
     * keeps that change; it is sent as a timed record and as the click-for-download event.
     */
    public static void trackOfferClickRecord(AdRecord adRecord) {
        if (adRecord != null) {
            adRecord.setEventType("2");
            recordEvent(adRecord);
            TrackerClient.getInstance(DAApp.getInstance()).trackEventWithParams(
                    EVENT_CLICK_APP_FOR_DOWNLOAD, adRecord.toHashMap());
        }
    }

    /**
     * Uses page id 29 and event type "12" as fixed values for the entry click.
     */
    public static void trackOfferEntryClick(Offer offer) {
        if (offer != null) {
            final AdRecord adRecord = buildOfferRecord(offer,
                    29,
                    "12");
            recordEvent(adRecord);
            TrackerClient.getInstance(DAApp.getInstance()).trackEventWithParams(
                    "event_ad_entry_click", adRecord.toHashMap());
        }
    }

    /**
     * The offer must be non-null because buildOfferRecord reads its fields; the record has a null
     * event type and is sent only as the close event, not as a timed record.
     */
    public static void trackOfferClose(Offer offer, int pageId) {
        final AdRecord adRecord = buildOfferRecord(offer, pageId, null);
        TrackerClient.getInstance(DAApp.getInstance()).trackEventWithParams(
                "event_ad_close", adRecord.toHashMap());
    }

    /**
     * Sends only the close event built from AdManager.policy's record; no timed record is sent.
     */
    public static void trackAdCloseClick(NativeAd nativeAd) {
        final AdRecord adRecord = AdManager.policy.toAdRecord(nativeAd);
        TrackerClient.getInstance(DAApp.getInstance()).trackEventWithParams(
                "event_ad_close", adRecord.toHashMap());
    }

    /**
     * The error code passes through String.valueOf, so a null code is sent as the text "null"; the
     * record has type "71".
     */
    public static void trackAfError(int portId, String errCode) {
        final AfRecord.Builder builder = new AfRecord.Builder()
                .setEventTime(String.valueOf(System.currentTimeMillis()))
                .setAfErrCode(String.valueOf(errCode))
                .setPortId(String.valueOf(portId))
                .setEventType("71");
        recordEvent(builder.build());
    }

    /**
     * A null offer is ignored; otherwise a type "74" AfRecord marked not effective is sent with
     * the offer's page id, load time and creation time.
     */
    public static void trackOfferLoadFail(Offer offer, int portId) {
        if (offer != null) {
            final AfRecord.Builder builder = new AfRecord.Builder().
                    setPageId(String.valueOf(offer.pageId))
                    .setEventTime(String.valueOf(System.currentTimeMillis()))
                    .setTimeCost(String.valueOf(offer.loadedTime))
                    .setPortId(String.valueOf(portId))
                    .setTimeStamp(offer.createTime).setEffective(false)
                    .setEventType("74");
            recordEvent(builder.build());
        }
    }

    public static void trackResolveAdResult(AdRecord adRecord, ResolveParams resolveParams) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("referrer", resolveParams.referrer);
        params.put("result", Boolean.toString(resolveParams.verified));
        params.put(KEY_IS_PACKAGE_MATCHED, Boolean.toString(resolveParams.success));
        params.put(KEY_RESOLVE_PACKAGE, resolveParams.id);
        params.put(KEY_AD_CHANNEL, resolveParams.channel);
        params.putAll(adRecord.toHashMap());
        recordEvent(adRecord);
    }

    /**
     * The map holds only the package name; no channel entry is added.
     */
    public static void trackOfferTipsShow(String pkgName) {
        final Map<String, String> params = new ArrayMap<>();
        params.put(KEY_PACKAGE_NAME, pkgName);
        trackEventWithParams(EVENT_OFFER_TIPS_SHOW, params);
    }

    /**
     * The float-icon and details-page helpers build plain maps with no channel entry.
     */
    public static void trackFloatIconShow(String foregroundPackage, boolean isLandscape) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("is_landscape", String.valueOf(isLandscape));
        FeatureManager.trackEventWithParams(EVENT_SHOW_IN_APP_AD_FLOAT_ICON, params);
    }

    public static void trackFloatIconClick(String foregroundPackage, String type, boolean isLandscape) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("type", type);
        params.put("is_landscape", String.valueOf(isLandscape));
        FeatureManager.trackEventWithParams(EVENT_CLICK_IN_APP_FLOAT_ICON, params);
    }

    public static void trackFloatIconDrag(String foregroundPackage, boolean isLandscape, long showTime) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("is_landscape", String.valueOf(isLandscape));
        // Integer division turns milliseconds into whole seconds: 2,500 ms becomes "2" and
        // anything under 1,000 ms becomes "0".
        showTime /= 1000;
        params.put("showTime", String.valueOf(showTime));
        FeatureManager.trackEventWithParams(EVENT_DRAG_TO_CLOSE_IN_APP_FLOAT_ICON, params);
    }

    public static void trackFloatIconClose(String foregroundPackage, boolean isLandscape, String closeMethod,
                                       long showTime) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("is_landscape", String.valueOf(isLandscape));
        // Same millisecond-to-second truncation as in trackFloatIconDrag.
        showTime /= 1000;
        params.put("showTime", String.valueOf(showTime));
        params.put("closeMethod", closeMethod);
        FeatureManager.trackEventWithParams(EVENT_CLOSE_IN_APP_AD_FLOAT_ICON, params);
    }

    /**
     * The coordinates are sent as float text, e.g. "12.5".
     */
    public static void trackFloatIconMinimize(String foregroundPackage, boolean isLandscape, float x, float y) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("is_landscape", String.valueOf(isLandscape));
        params.put("off_screen_x", String.valueOf(x));
        params.put("off_screen_y", String.valueOf(y));
        FeatureManager.trackEventWithParams(EVENT_DRAG_TO_MINIMIZE_IN_APP_FLOAT_ICON, params);
    }

    public static void trackAdDetailsShow(String foregroundPackage,
                                          String adPackage, boolean isApp, boolean isLandscape) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("ad_package", adPackage);
        params.put("is_app", String.valueOf(isApp));
        params.put("is_landscape", String.valueOf(isLandscape));
        FeatureManager.trackEventWithParams(EVENT_SHOW_IN_APP_AD_DETAILS_PAGE, params);
    }

    /**
     * The show time is sent as the float value given, without the conversion to seconds that the
     * float-icon methods apply.
     */
    public static void trackAdDetailsClose(String foregroundPackage, String adPackage, boolean isApp,
                                           String closeMethod, float showTimeMillis) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("ad_package", adPackage);
        params.put("is_app", String.valueOf(isApp));
        params.put("showTime", String.valueOf(showTimeMillis));
        params.put("closeMethod", closeMethod);
        FeatureManager.trackEventWithParams(EVENT_CLOSE_IN_APP_AD_DETAILS_PAGE, params);
    }

    /**
     * showTime is taken as epoch milliseconds and formatted with the shared dateFormat.
     */
    public static void trackNotificationShow(long id, long type, String title, long showTime) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("id", String.valueOf(id));
        params.put("type", String.valueOf(type));
        params.put("title", title);
        String timeFormat = dateFormat.format(new Date(showTime));
        params.put("showTime", timeFormat);
        FeatureManager.trackEventWithParams(EVENT_SHOW_NOTIFICATION_MESSAGE, params);
    }

    /**
     * The elapsed time is sent as float text, with no unit conversion.
     */
    public static void trackNotificationClick(long id, long type, String title, float elapseTime) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("id", String.valueOf(id));
        params.put("type", String.valueOf(type));
        params.put("title", title);
        params.put("elapse_time", String.valueOf(elapseTime));
        FeatureManager.trackEventWithParams(EVENT_CLICK_NOTIFICATION_MESSAGE, params);
    }

    /**
     * The channel comes from the argument rather than the fixed literal; the app-link fields are
     * added only when hasAppLinks is true, and promotionCode passes through String.valueOf, so a
     * null code becomes "null" while the other fields may stay null.
     */
    public static void trackInstallChannel(String channel, float costTime, boolean hasAppLinks, String arguments,
                                           String promotionCode, String ref, String refererData, String targetUrl) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("channel", channel);
        params.put("costTime", String.valueOf(costTime));
        params.put("hasAppLinkData", String.valueOf(hasAppLinks));
        if (hasAppLinks) {
            params.put("targetUrl", targetUrl);
            params.put("arguments", arguments);
            params.put("promotionCode", String.valueOf(promotionCode));
            params.put("ref", ref);
            params.put("refererData", refererData);
        }
        FeatureManager.trackEventWithParams(EVENT_RECORD_INSTALL_CHANNEL_SOURCE, params);
    }

    /**
     * The showTime argument is reported under "elapse_time".
     */
    public static void trackMessageClicked(String foregroundPackage, long id, String title, long showTime,
                                           boolean isLandscape) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("id", String.valueOf(id));
        params.put("title", title);
        params.put("elapse_time", String.valueOf(showTime));
        params.put("is_landscape", String.valueOf(isLandscape));
        FeatureManager.trackEventWithParams("event_show_message_has_clicked", params);
    }

    /**
     * Sends package, id, title and orientation under a literal event name rather than a constant.
     */
    public static void trackContentDetailsShow(String foregroundPackage, long id, String title, boolean isLandscape) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("id", String.valueOf(id));
        params.put("title", title);
        params.put("is_landscape", String.valueOf(isLandscape));
        FeatureManager.trackEventWithParams("event_show_operating_content_details_page", params);
    }

    /**
     * The show time is sent as float text together with the close method.
     */
    public static void trackContentDetailsClose(String foregroundPackage, long id, String title,
                                                String closeMethod, float showTime) {
        final Map<String, String> params = new ArrayMap<>();
        params.put("foreground_package", foregroundPackage);
        params.put("id", String.valueOf(id));
        params.put("title", title);
        params.put("showTime", String.valueOf(showTime));
        params.put("closeMethod", closeMethod);
        FeatureManager.trackEventWithParams("event_close_operating_content_details_page", params);
    }

    /**
     * Synchronized on the class, so concurrent attribution callbacks run one at a time around the
     * once-only flag and the preference writes. The tracker's global params are replaced on every
     * call, and with null when conversionData is null or empty.
     */
    public static synchronized void trackAttribution(final Map<String, String> conversionData) {
        Map<String, String> params = null;

        if (conversionData != null && conversionData.size() > 0) {
            params = new ArrayMap<>();
            for (String key : conversionData.keySet()) {
                String value = conversionData.get(key);
                // Empty and "null" values are dropped and each kept key gets the "af_" prefix.
                // Example: {"campaign":"x","af_status":"Organic","media_source":"null"} gives
                // af_campaign=x and af_status=Organic, and af_media_source=Organic is added just
                // below.
                if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                    params.put(withAfPrefix(key), value);
                }
            }
            //如果没传媒介，则补上Organic
            String mediaSource = conversionData.get("media_source");
            String afStatus = conversionData.get("af_status");
            if (isEmptyOrNullValue(mediaSource) && "Organic".equalsIgnoreCase(afStatus)) {
                params.put(withAfPrefix("media_source"), "Organic");
            }
            // Once the flag is set, later calls skip the named event and every preference write,
            // but the global params below are still refreshed.
            if (!ConfigPreferences.getInstance().getBooleanWithDefault("has_log_apps_flyer_attribution")) {
                FeatureManager.trackEventWithParams(EVENT_APPS_FLYER_ATTRIBUTION, params);
                if (conversionData != null && conversionData.size() > 0) {
                    // The network comes from "network"; if that is missing it falls back to
                    // "media_source", and if that is missing too while af_status is "Organic", it
                    // becomes "Organic".
                    String network = conversionData.get("network");
                    if (isEmptyOrNullValue(network)) {
                        network = conversionData.get("media_source");
                        afStatus = conversionData.get("af_status");
                        if (isEmptyOrNullValue(network) && "Organic".equalsIgnoreCase(afStatus)) {
                            network = "Organic";
                        }
                    }
                    // Update rule for the stored network: an empty store takes any value, and a
                    // non-Organic network replaces a different stored one, so "Organic" never
                    // replaces an existing value. Example: stored "Organic" and new "x" gives "x";
                    // stored "x" and new "Organic" keeps "x".
                    if (!isEmptyOrNullValue(network)) {
                        String adChannelNetWork = ConfigPreferences.getInstance().getStringWithDefault(
                                "ad_channel_net_work");
                        if (isEmptyOrNullValue(adChannelNetWork)) {
                            ConfigPreferences.getInstance().putString2(
                                    "ad_channel_net_work", network);
                        } else if ("Organic".equalsIgnoreCase(adChannelNetWork) && !"Organic".equalsIgnoreCase(network)) {
                            ConfigPreferences.getInstance().putString2(
                                    "ad_channel_net_work", network);
                        } else if (!"Organic".equalsIgnoreCase(network) && !network.equalsIgnoreCase(adChannelNetWork)) {
                            ConfigPreferences.getInstance().putString2(
                                    "ad_channel_net_work", network);
                        }
                    }
                    // Campaign and ad group are overwritten whenever present, with no comparison
                    // against the stored value.
                    String adChannelCampaign = conversionData.get("campaign");
                    if (!isEmptyOrNullValue(adChannelCampaign)) {
                        ConfigPreferences.getInstance().putString2(
                                "ad_channel_campaign", adChannelCampaign);
                    }
                    String adChannelAdGroup = conversionData.get("adgroup");
                    if (!isEmptyOrNullValue(adChannelAdGroup)) {
                        ConfigPreferences.getInstance().putString2(
                            "ad_channel_ad_group", adChannelAdGroup);
                    }
                }

                // The flag is written only after the event and the preference writes, so an
                // exception before this point leaves it unset and the next call repeats the
                // logging.
                ConfigPreferences.getInstance()
                        .putBoolean2("has_log_apps_flyer_attribution", true);
            }

        }

        TrackerClient.getInstance(DAApp.getInstance()).setGlobalParams(params);
    }

    /**
     * A null or empty key is returned unchanged; "campaign" becomes "af_campaign", while
     * "af_status" is left as it is.
     */
    private static String withAfPrefix(String key) {
        if (!TextUtils.isEmpty(key) && !key.startsWith("af_")) {
            key = "af_" + key;
        }
        return key;
    }

    /**
     * The error message is sent as given under "attributionErrorMsg".
     */
    public static void trackAttributionError(String errMsg) {
        final Map<String, String> params = newGpLoginParams();
        params.put("attributionErrorMsg", errMsg);
        FeatureManager.trackEventWithParams(EVENT_ATTRIBUTION_ERROR, params);
    }

    /**
     * The browser helpers that follow start from newGpLoginParams, so each of their events also
     * carries the account flag.
     */
    public static void trackBrowserGuide(String pkgName, String launchSource) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("launchSource", launchSource);
        FeatureManager.trackEventWithParams(EVENT_SHOW_BROWSER_GUIDE, params);
    }

    /**
     * The target is stored under KEY_PACKAGE_NAME next to "from" and "location".
     */
    public static void trackBrowserGuideClick(String from, String target, String location) {
        final Map<String, String> params = newGpLoginParams();
        params.put("from", from);
        params.put(KEY_PACKAGE_NAME, target);
        params.put("location", location);
        FeatureManager.trackEventWithParams(EVENT_SHOW_BROWSER_GUIDE_CLICK, params);
    }

    public static void trackBrowserWebsiteClick(String name, String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);
        params.put("name", name);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_WEBSITES_CLICK, params);
    }

    public static void trackBrowserDownloadDialog(String url, String name) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);
        params.put("name", name);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_DOWNLOAD_DIALOG, params);
    }

    public static void trackBrowserDownloadSave(String url, String name) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);
        params.put("name", name);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_DOWNLOAD_DIALOG_CLICK_SAVE, params);
    }

    public static void trackBrowserMenuClick(String name) {
        final Map<String, String> params = newGpLoginParams();
        params.put("name", name);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_MENU_CLICK, params);
    }

    /**
     * The "collection" entry holds the needCancel flag.
     */
    public static void trackBrowserCollection(boolean needCancel, String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("collection", String.valueOf(needCancel));
        params.put("url", url);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_MENU_COLLECTION, params);
    }

    /**
     * The "search" entry reflects isTrimText, and "vpn" comes from the argument.
     */
    public static void trackBrowserEditAction(String name, String text, boolean isTrimText, boolean isVpn) {
        final Map<String, String> params = newGpLoginParams();
        params.put("name", name);
        params.put("search", isTrimText ? Boolean.TRUE.toString() : Boolean.FALSE
                .toString());
        params.put("content", text);
        params.put("vpn", isVpn ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        FeatureManager.trackEventWithParams(EVENT_BROWSER_EDIT_ACTION, params);
    }

    /**
     * "clear" holds hasCookie and "no_again" holds closeTips, each as "true" or "false".
     */
    public static void trackBrowserExit(boolean hasCookie, boolean closeTips) {
        final Map<String, String> params = newGpLoginParams();
        params.put("clear", hasCookie ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("no_again", closeTips ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

        FeatureManager.trackEventWithParams(EVENT_BROWSER_EXIT_CLICK, params);
    }

    public static void trackBrowserBookmarkClick(String name) {
        final Map<String, String> params = newGpLoginParams();
        params.put("name", name);

        FeatureManager.trackEventWithParams(EVENT_BROWSER_BOOKMARK_CLICK, params);
    }

    public static void trackBrowserBookmarkDelete(String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);

        FeatureManager.trackEventWithParams(EVENT_BROWSER_BOOKMARK_DELETE_CLICK, params);
    }

    /**
     * The URL goes under the "name" key here, and "vpn" mirrors DownloadConfig.initialized at send
     * time.
     */
    public static void trackBrowserHistoryClick(String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("name", url);
        params.put("vpn", DownloadConfig.initialized ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        FeatureManager.trackEventWithParams(EVENT_BROWSER_HISTORY_CLICK, params);
    }

    /**
     * Unlike trackBrowserHistoryClick, the URL goes under "url"; "vpn" again mirrors
     * DownloadConfig.initialized.
     */
    public static void trackBrowserHistoryUrlClick(String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);
        params.put("vpn", DownloadConfig.initialized ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        FeatureManager.trackEventWithParams(EVENT_BROWSER_HISTORY_URL_CLICK, params);
    }

    public static void trackBrowserHistoryDelete(String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_HISTORY_DELETE_CLICK, params);
    }

    public static void trackBrowserContextMenuClick(String name) {
        final Map<String, String> params = newGpLoginParams();
        params.put("name", name);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_CONTEXT_MENU_CLICK, params);
    }

    /**
     * The value goes under "url".
     */
    public static void trackBrowserSaveImage(String value) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", value);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_CONTEXT_MENU_SAVE_IMAGE, params);
    }

    /**
     * Sends the caller's event name with the boolean under "value".
     */
    public static void trackValueEvent(String eventKey, boolean value) {
        final Map<String, String> params = newGpLoginParams();
        params.put("value", value ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        FeatureManager.trackEventWithParams(eventKey, params);
    }

    /**
     * Sends the caller's event name with the URL and a "vpn" entry taken from
     * DownloadConfig.initialized.
     */
    public static void trackUrlEvent(String eventKey, String url) {
        final Map<String, String> params = newGpLoginParams();
        params.put("url", url);
        params.put("vpn", DownloadConfig.initialized ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        FeatureManager.trackEventWithParams(eventKey, params);
    }

    /**
     * The launch source goes under "open_method" on the channel-only base map.
     */
    public static void trackShowBrowserPage(String launchSource, boolean isVpn) {
        final Map<String, String> params = newEventParams();
        params.put("open_method", launchSource);
        params.put("vpn", isVpn ?
                Boolean.TRUE.toString() : Boolean.FALSE.toString());
        FeatureManager.trackEventWithParams(EVENT_SHOW_BROWSER_PAGE, params);
    }

    /**
     * The action goes under KEY_ACTION; trackVpnPageClickWithTime sends the same event with a load
     * time added.
     */
    public static void trackVpnPageClick(String launchSource) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_ACTION, launchSource);

        FeatureManager.trackEventWithParams(EVENT_VPN_PAGE_CLICK, params);
    }

    /**
     * The load time goes under "total_time" as given.
     */
    public static void trackVpnProxyLinkTime(long loadTime) {
        final Map<String, String> params = newGpLoginParams();
        params.put("total_time", String.valueOf(loadTime));

        FeatureManager.trackEventWithParams(EVENT_VPN_PROXY_LINK_TIME, params);
    }

    /**
     * Uses a HashMap instead of ArrayMap; the contents are the same as newEventParams plus the
     * launch source.
     */
    public static void trackPrivacyInstallPage(String launchSource) {
        final Map<String, String> params = new HashMap<>();
        addChannel(params);
        params.put("launchSource", launchSource);
        FeatureManager.trackEventWithParams(FeatureManager.EVENT_SHOW_PRIVACY_INSTALL_PAGE, params);
    }

    /**
     * The function name is sent under "functionName".
     */
    public static void trackOperatingCenterFunction(String function) {
        final Map<String, String> params = newEventParams();
        params.put("functionName", function);
        FeatureManager
                .trackEventWithParams(EVERT_CLICK_OPERATING_CENTER_FUNCTION_BUTTONS, params);
    }

    /**
     * Logs the first-use time once: only when the stored homepage launch count is zero or below
     * and the flag is unset, and the flag is set right after sending so later calls do nothing.
     */
    public static void trackFirstUseDate() {
        int launchCount = ConfigPreferences.getInstance().getIntWithDefault(
                "homepage_launch_count");
        boolean hasSent = ConfigPreferences.getInstance().getBooleanWithDefault(
                "has_log_first_use_date");
        if (launchCount <= 0 && !hasSent) {
            // A local formatter is built on each call, with milliseconds in the pattern, instead
            // of the shared dateFormat.
            final SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS z", Locale.CHINA);
            final Map<String, String> params = newEventParams();
            params.put("date", simpleDateFormat.format(new Date(System.currentTimeMillis())));
            FeatureManager.trackEventWithParams(EVENT_FIRST_USE_DATE, params);

            ConfigPreferences.getInstance().putBoolean2("has_log_first_use_date", true);
        }
    }

    /**
     * The "count" entry carries the from argument.
     */
    public static void trackBrowserLoadWebsite(boolean vpn, String webSite, int from) {
        final Map<String, String> params = newGpLoginParams();
        params.put("vpn", vpn ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        params.put("content", webSite);
        params.put("count", String.valueOf(from));
        FeatureManager.trackEventWithParams(EVENT_BROWSER_LOAD_WEBSITE, params);
    }

    /**
     * Sends the same event name as trackVpnPageClick, with "loadTime" added.
     */
    public static void trackVpnPageClickWithTime(String launchSource, int time) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_ACTION, launchSource);
        params.put("loadTime", String.valueOf(time));

        FeatureManager.trackEventWithParams(EVENT_VPN_PAGE_CLICK, params);
    }

    /**
     * The type goes under "actionType" and the ever flag under "is64bitSupportInstalled".
     */
    public static void trackThirdPartyCrash(String pkgName, String type, boolean is64bitDevice, boolean is64bitApp,
            boolean ever) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("actionType", type);
        params.put("is64bitDevice", java.lang.Boolean.toString(is64bitDevice));
        params.put("is64bitApp", java.lang.Boolean.toString(is64bitApp));
        params.put("is64bitSupportInstalled", java.lang.Boolean.toString(ever));
        FeatureManager.trackEventWithParams(EVENT_SHOW_THIRD_PARTY_APP_CRASH_DIALOG, params);
    }

    /**
     * Uses the same event name as trackThirdPartyCrash; the two differ in the added closeMethod
     * and showTime entries, and here installType goes under "actionType".
     */
    public static void trackThirdPartyCrashClose(String pkgName, String installType, String type,
            boolean is64bitDevice, boolean is64bitApp, boolean ever, float showTime) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkgName);
        params.put("actionType", installType);
        params.put("closeMethod", type);
        params.put("is64bitDevice", java.lang.Boolean.toString(is64bitDevice));
        params.put("is64bitApp", java.lang.Boolean.toString(is64bitApp));
        params.put("is64bitSupportInstalled", java.lang.Boolean.toString(ever));
        params.put("showTime", java.lang.Float.toString(showTime));
        FeatureManager.trackEventWithParams(EVENT_SHOW_THIRD_PARTY_APP_CRASH_DIALOG, params);
    }

    /**
     * Sends only the support-installed flag on the channel-only base map.
     */
    public static void track64bitInstallGuide(boolean is64bitSupportInstalled) {
        final Map<String, String> params = newEventParams();
        params.put("is64bitSupportInstalled",
                java.lang.Boolean.toString(is64bitSupportInstalled));
        FeatureManager.trackEventWithParams(EVENT_SHOW_64BIT_SUPPORT_INSTALL_GUIDE_PAGE, params);
    }

    /**
     * Adds the clicked button type under "actionType".
     */
    public static void track64bitInstallGuideClick(boolean is64bitSupportInstalled, String type) {
        final Map<String, String> params = newEventParams();
        params.put("is64bitSupportInstalled",
                java.lang.Boolean.toString(is64bitSupportInstalled));
        params.put("actionType", type);
        FeatureManager
                .trackEventWithParams(EVENT_CLICK_64BIT_SUPPORT_INSTALL_GUIDE_PAGE_BUTTON, params);
    }

    /**
     * The action goes under KEY_ACTION on the account-flag base map.
     */
    public static void trackBrowserVpnSwitch(String action) {
        final Map<String, String> params = newGpLoginParams();
        params.put(KEY_ACTION, action);
        FeatureManager.trackEventWithParams(EVENT_BROWSER_VPN_SWITCH, params);
    }

    public static void trackShowVpnPage(String launchSource){
        Map<String, String> params = newGpLoginParams();
        params.put("launchSource", launchSource);
        trackEventWithParams(FeatureManager.EVENT_SHOW_VPN_PAGE, params);
    }

    /**
     * The notification type and package name are added to the channel-only base map.
     */
    public static void trackNotificationStateChanged(String type, String pkgName) {
        final Map<String, String> params = newEventParams();
        params.put("notificationType", type);
        params.put(KEY_PACKAGE_NAME, pkgName);
        FeatureManager.trackEventWithParams(EVENT_NOTIFICATION_STATE_CHANGED, params);
    }

    /**
     * The launch source is stored under the KEY_PACKAGE_NAME key.
     */
    public static void trackSocialInvitePage(String launchSource) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, launchSource);
        FeatureManager.trackEventWithParams(EVENT_SHOW_SOCIAL_APPS_INVITE_PAGE, params);
    }

    /**
     * The show time is sent under "costTime" as float text.
     */
    public static void trackSocialInviteClose(String pkg, String type, float showTime) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkg);
        params.put("closeMethod", type);
        params.put("costTime", String.valueOf(showTime));
        FeatureManager.trackEventWithParams(EVENT_CLOSE_SOCIAL_APPS_INVITE_PAGE, params);
    }

    public static void trackSocialInviteClick(String pkg, float showTime) {
        final Map<String, String> params = newEventParams();
        params.put(KEY_PACKAGE_NAME, pkg);
        params.put("costTime", String.valueOf(showTime));
        FeatureManager.trackEventWithParams(EVENT_CLICK_SOCIAL_APPS_INVITE_BTN, params);
    }

    /**
     * The total memory is sent as given under "speed_mode_total_memory", with no unit conversion.
     */
    public static void trackSpeedMode(String eventKey, long totalMemory) {
        final Map<String, String> params = newEventParams();
        params.put("speed_mode_total_memory", String.valueOf(totalMemory));
        trackEventWithParams(eventKey, params);
    }

    /**
     * Passes the level straight to the tracker.
     */
    public static void setLogLevel(int debug) {
        TrackerClient.getInstance(DAApp.getInstance()).setLogLevel(debug);
    }

    /**
     * Returns whatever id the tracker reports, without caching it here.
     */
    public static String getTrackerId() {
        return TrackerClient.getInstance(DAApp.getInstance()).getTrackerId();
    }
}
