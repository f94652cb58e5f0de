/*
 * Gathers the string keys for small persisted values, one public static String per entry. Most
 * entries carry an @SpKey annotation whose ValueType (INTEGER, LONG, BOOLEAN, STRING or
 * STRING_SET) declares the kind of value kept under that key, while some have no annotation at
 * all. The stored identity is the string literal, not the field name: renaming a constant leaves
 * saved data reachable, but editing a literal leaves values written under the old text behind.
 * Keys are plain Java strings, so matching is exact and case-sensitive.
 */
package com.zenralix.parallel.utility;

/**
 * SharedPreference常量定义.
 */

public class SPConstant implements EscapeProguard {
    @SpKey(type = ValueType.INTEGER)
    public static final String VERSION_ON_NOTIFY_RECORDED = "version_notify_recorded";
    @SpKey(type = ValueType.INTEGER)
    public static final String VERSION_ON_UPGRADE_DIALOG_RECORDED = "version_notify_recorded";
    /**
     * The literal drops the word guide, so searching stored data for this entry needs
     * show_tips_add_app rather than the constant's name.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_TIPS_ADD_APP_GUIDE = "show_tips_add_app";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_TIPS_CLICK_APP = "show_tips_click_app";
    /**
     * Stored under has_create_shortcut; the help part of the constant name is not in the key.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_CREATE_SHORTCUT_HELP = "has_create_shortcut";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_GESTURE_GUIDE = "show_gesture_guide";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_TIPS_ADD_BUTTON = "show_tips_add_button";
    /**
     * Word order differs between name and literal; the key is show_add_app_guide_activity.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_ACTIVITY_ADD_APP_GUIDE = "show_add_app_guide_activity";
    /**
     * Kept under last_offers_request_time, text that does not follow the constant's name, and
     * tagged LONG like the other time entries.
     */
    @SpKey(type = ValueType.LONG)
    public static String LAST_OS_PKG_UPLOAD_TIME = "last_offers_request_time";
    @SpKey(type = ValueType.LONG)
    public static String LAST_OFFER_SHOW_TIME = "last_offer_show_time";
    /**
     * STRING_SET entries hold a collection of strings; adding the same string twice leaves one
     * copy, and no order is kept between elements.
     */
    @SpKey(type = ValueType.STRING_SET)
    public static final String OFFER_APPS = "offer_apps";
    @SpKey(type = ValueType.STRING_SET)
    public static final String OFFER_APP_DES_LIST = "offer_app_des_list";
    @SpKey(type = ValueType.STRING)
    public static final String SWIPE_GESTURE_TRIGGER_REGION = "swipe_gesture_trigger_region";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String SWIPE_GESTURE_SWITCHER = "swipe_gesture_switcher";
    /**
     * Both lock switches use literals unlike their names: the app lock flag lives under
     * pattern_switcher and the fingerprint flag under fingerprint_switcher.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String ENABLE_APP_LOCK = "pattern_switcher";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String ENABLE_APP_FINGERPRINT_LOCK = "fingerprint_switcher";
    /**
     * Tagged STRING, so whatever lock value is saved must be carried as text.
     */
    @SpKey(type = ValueType.STRING)
    public static final String APP_LOCK_KEY = "app_lock_key";
    /**
     * Time entries are LONG: if they hold millisecond clock readings, those are above 10^12, far
     * beyond the int limit of 2,147,483,647, so an INTEGER slot could not hold one.
     */
    @SpKey(type = ValueType.LONG)
    public static final String INTERSTITIAL_AD_LAST_SHOW_TIME = "interstitial_ad_last_show_time";
    @SpKey(type = ValueType.STRING_SET)
    public static final String INSTALLED_NOT_OPEN_APP = "installed_not_open_app";
    /**
     * A count stored as LONG, unlike the INTEGER launch counters further down, so it is read and
     * written as a long.
     */
    @SpKey(type = ValueType.LONG)
    public static final String OPENED_APP_ENTER_PARALLEL_SPACE_NUMBER = "opened_app_enter_parallel_space_number";
    @SpKey(type = ValueType.LONG)
    public static final String NEW_USER_START_TIME = "new_user_start_time";
    @SpKey(type = ValueType.LONG)
    public static final String PARALLEL_NEW_VISITOR_RANK = "parallel_new_visitor_rank";
    @SpKey(type = ValueType.LONG)
    public static final String UNLOCK_AD_LAST_SHOW_TIME = "unlock_ad_last_show_time";
    @SpKey(type = ValueType.LONG)
    public static final String APPLICATION_AD_LAST_SHOW_TIME = "application_ad_last_show_time";//应用内广告
    @SpKey(type = ValueType.LONG)
    public static final String APPLICATION_AD_FLOAT_ICON_USER_CLOSE_TIME = "application_ad_float_icon_user_close_time";
    @SpKey(type = ValueType.LONG)
    public static final String NOTIFICATION_AD_LAST_SHOW_TIME = "notification_ad_last_show_time";
    @SpKey(type = ValueType.LONG)
    public static final String MESSAGE_AD_LAST_SHOW_TIME = "message_ad_last_show_time";

    @SpKey(type = ValueType.LONG)
    public static final String CLEANUP_AD_LAST_SHOW_TIME = "cleanup_ad_last_show_time";//清理缓存广告

    @SpKey(type = ValueType.LONG)
    public static final String LAST_SHOW_TIME_UPGRADE_DIALOG = "last_show_time_upgrade_dialog";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_PROMPT_CREATE_CLEAN_SHORTCUT = "has_prompt_create_clean_shortcut";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_ADD_SPECIAL_APP = "has_add_special_app";
    @SpKey(type = ValueType.LONG)
    public static final String INSTALL_POKEMON_TIME = "install_pokemon_time";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_POKEMON_PROMPT = "has_show_pokemon_prompt";
    public static final String WENTAI_LAUNCH_COUNT = "wentai_launch_count";
    public static final String TWITTER_LAUNCH_COUNT = "twitter_launch_count";
    public static final String FACEBOOK_LAUNCH_COUNT = "facebook_launch_count";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_CLOSE_HOME_PAGE_BANNER = "has_close_home_page_banner";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_PROMPT_FOLLOW_FACEBOOK = "prompt_follow_facebook";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_X86_TIPS_DIALOG = "has_show_x86_tips_dialog";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_GMS_PACKAGES_IN_HOME = "show_gms_packages_in_home";

    @SpKey(type = ValueType.INTEGER)
    public static final String OPEN_FACEBOOK_AND_CLOSE_PARALLEL_NUMBER = "open_facebook_and_close_parallel_number";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_GUIDE_OLD_USER = "has_show_guide_old_user";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SEE_HELP_PAGE = "has_see_help_page";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_SPEED_MODE_GUIDE_PAGE = "has_show_speed_mode_guide_page";

    public static final String HAS_CLONE_GMS_SERVICE = "has_clone_gms_service";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_GUIDE_PAGE = "has_show_guide_page";

    public static final String HAS_SCAN_LOCAL_APP_FOR_CLONE = "has_scan_local_app_for_clone";

    /**
     * The literal has_have_no_apps_to_add contains no while the constant name does not; stored
     * data sits under the literal.
     */
    public static final String HAS_HAVE_APPS_TO_ADD = "has_have_no_apps_to_add";

    @SpKey(type = ValueType.STRING_SET)
    public static final String CHANNEL_FROM_THEME_TIP_APPS = "channel_from_theme_tip_apps";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String CHANNEL_FROM_THEME = "channel_from_theme";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String DIRECT_SHOW_ADD_LOCAL_APP_PAGE = "direct_show_add_local_app_page";

    @SpKey(type = ValueType.LONG)
    public static final String LAST_SHOW_TIME_FOR_HOME_AND_MIDDLE_PAGE = "last_show_time_for_home_and_middle_page";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String SPEED_MODE_INITIALIZED = "speed_mode_initialized";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SEE_WIZARD = "has_see_wizard";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_USED_PARALLEL_BROWSER = "has_used_parallel_browser";

    @SpKey(type = ValueType.LONG)
    public static final String LAST_ACQUIRE_HOT_APPS_TIME = "last_acquire_hot_apps_time";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_ENTER_APPLOCK = "has_enter_applock";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOW_SPLASH_CHANNEL_INFO = "show_splash_channel_info";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_INCOGNITO_INSTALL_RECORD = "has_incognito_install_record";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_PROXY_GUIDE = "has_show_proxy_guide";


    //广告相关开始
    @SpKey(type = ValueType.STRING)
    public static final String AD_CHANNEL_NET_WORK = "ad_channel_net_work";

    @SpKey(type = ValueType.STRING)
    public static final String AD_CHANNEL_AD_GROUP = "ad_channel_ad_group";

    @SpKey(type = ValueType.STRING)
    public static final String AD_CHANNEL_CAMPAIGN = "ad_channel_campaign";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String NEXT_TIME_SHOW_AD = "next_time_show_ad";

    @SpKey(type = ValueType.LONG)
    public static final String INTERSTITIAL_INTERSTITIAL = "interstitial_interstitial";

    /**
     * Launch counts here are INTEGER; an int counter runs to 2,147,483,647 before wrapping
     * negative on the next increment.
     */
    @SpKey(type = ValueType.INTEGER)
    public static final String MIDDLE_PAGE_LAUNCH_COUNT = "middle_page_launch_count";

    @SpKey(type = ValueType.INTEGER)
    public static final String HOMEPAGE_LAUNCH_COUNT = "homepage_launch_count";

    @SpKey(type = ValueType.LONG)
    public static final String LAST_CHECK_UPDATE_TIME = "last_check_update_time";

    //广告相关结束

    @SpKey(type = ValueType.LONG)
    public static final String SHOW_BROWSER_PAGE_NUMBER = "show_browser_page_number";

    /**
     * Tagged LONG despite its HAS_ prefix, so the entry holds a number rather than a true/false
     * flag; go by the annotation, not the name.
     */
    @SpKey(type = ValueType.LONG)
    public static final String HAS_LOG_FIRST_USE_DATE = "has_log_first_use_date";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_LAUNCH_DUAL_APP = "has_launch_dual_app";

    @SpKey(type = ValueType.LONG)
    public static final String VPN_OPEN_SCREEN_OFF_TIME = "vpn_open_screen_off_time";

    @SpKey(type = ValueType.STRING)
    public static final String VPN_SERVER_ADDRESS = "vpn_server_address";

    /**
     * The literal vpn_is_availabl must be matched letter for letter; any other spelling names a
     * different entry with nothing saved under it.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String VPN_IS_AVAILABL = "vpn_is_availabl";

    @SpKey(type = ValueType.LONG)
    public static final String VPN_LINK_START_TIME = "vpn_link_start_time";

    /**
     * Package-name sets: STRING_SET entries hold each name at most once, so re-adding a package
     * already present changes nothing.
     */
    @SpKey(type = ValueType.STRING_SET)
    public static final String SYSTEM_PACKAGE_ADDED_SET = "system_package_added_set";

    @SpKey(type = ValueType.STRING)
    public static final String LAST_ADDED_PACKAGE = "last_added_package";

    @SpKey(type = ValueType.LONG)
    public static final String LAST_REPORT_CRASH_TIME = "last_report_crash_time";

    @SpKey(type = ValueType.LONG)
    public static final String LAST_REPORT_USER_DATA_INFO_TIME = "last_report_user_data_info_time";

    @SpKey(type = ValueType.STRING_SET)
    public static final String HAD_SHOW_CRASH_DIALOG_PACKAGES = "had_show_crash_dialog_packages";

    @SpKey(type = ValueType.STRING_SET)
    public static final String PENDING_REPORT_CRASH_PACKAGES = "pending_report_crash_packages";

    @SpKey(type = ValueType.STRING_SET)
    public static final String PENDING_SHOW_DEPENDENCY_PACKAGES = "pending_show_dependency_packages";

    @SpKey(type = ValueType.INTEGER)
    public static final String CURRENT_AD_POLICY_EXTRAS_VERSION = "current_ad_policy_extras_version";

    @SpKey(type = ValueType.INTEGER)
    public static final String CURRENT_DOMAIN_LIST_VERSION = "current_domain_list_version";

    /**
     * JSON text is kept as one STRING value, so the entry holds the document whole.
     */
    @SpKey(type = ValueType.STRING)
    public static final String AD_POLICY_EXTRAS_FILE_JSON = "ad_policy_extras_file_json";

    @SpKey(type = ValueType.STRING)
    public static final String AD_POLICY_JSON = "ad_policy_json";

    /**
     * Dual_APPS_PHONE_LOCALE mixes case in its field name; its literal is all lowercase, and only
     * the literal matters for storage.
     */
    @SpKey(type = ValueType.STRING)
    public static final String Dual_APPS_PHONE_LOCALE = "dual_apps_phone_locale";

    @SpKey(type = ValueType.STRING)
    public static final String AD_POLICY_PHONE_LOCALE = "ad_policy_phone_locale";

    /**
     * The literal keeps BEGIN in capitals; because keys match case-sensitively,
     * browser_bookmarks_begin_position would be a separate entry.
     */
    @SpKey(type = ValueType.LONG)
    public static final String BROWSER_BOOKMARKS_BEGIN_POSITION = "browser_bookmarks_BEGIN_position";

    @SpKey(type = ValueType.LONG)
    public static final String BROWSER_HISTORY_BEGIN_POSITION = "browser_history_begin_position";

    @SpKey(type = ValueType.STRING)
    public static final String BROWSER_LAST_URL_WHEN_EXIT = "browser_last_url_when_exit";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String SEND_ERROR_REPORT = "send_error_report";

    @SpKey(type = ValueType.STRING)
    public static final String LAST_ERROR_REPORT = "last_error_report";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_LOG_APPS_FLYER_ATTRIBUTION = "has_log_apps_flyer_attribution";

    @SpKey(type = ValueType.INTEGER)
    public static final String VERSION_CODE = "version_code";

    /**
     * Tagged INTEGER despite the HAS_ prefix, so the saved value is an int rather than a boolean.
     */
    @SpKey(type = ValueType.INTEGER)
    public static final String HAS_SHOW_MENU_PROXY_RED_DOT = "has_show_menu_proxy_red_dot";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_INCOGNITO_INSTALL_PAGE = "has_show_incognito_install_page";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_INCOGNITO_INSTALL_NOVICE_GUIDE = "has_show_incognito_install_novice_guide";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String SHOULD_SHOW_INCOGNITO_INSTALL_ENTRY = "should_show_incognito_install_entry";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String INCOGNITO_INSTALL_GUIDE_BY_USER_CONFIRM = "incognito_install_guide_by_user_confirm";

    public static final String PACKAGES_LABELS_SET = "packages_labels_set";

    @SpKey(type = ValueType.STRING)
    public static final String SELF_UPDATE_INFO = "self_update_info";

    /**
     * Stored under show_share_dialog, a literal without the has_ prefix the name carries.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_SHARE = "show_share_dialog";

    @SpKey(type = ValueType.INTEGER)
    public static final String HOME_BACK = "home_back";

    /**
     * Kept as one STRING rather than a STRING_SET: a string can carry an ordered sequence, whereas
     * a set of strings has no defined order.
     */
    @SpKey(type = ValueType.STRING)
    public static final String HOME_APPS_ORDERED_LIST = "home_apps_ordered_list";

    @SpKey(type = ValueType.STRING_SET)
    public static final String CLEAN_PARALLEL_SPACE_WHITE_LIST = "clean_parallel_space_white_list";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_PROMPT_CREATE_WHITE_LIST = "has_prompt_create_white_list";

    @SpKey(type = ValueType.LONG)
    public static final String ADD_SPECIAL_APP_TIME = "add_special_app_time";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_ADD_APP_SHOW_GUIDE = "has_add_app_show_guide";

    @SpKey(type = ValueType.STRING_SET)
    public static final String LAUNCHED_PACKAGE_SET = "launched_package_set";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_CLICK_HOMEPAGE_PLUS = "has_click_homepage_plus";

    /**
     * Unannotated like PACKAGES_LABELS_SET; neither declares a ValueType here.
     */
    public static final String PACKAGES_DUAL_SET = "packages_dual_set";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_FB_INST_ENTRIES_PROMPT = "has_show_fb_inst_entries_prompt";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String ENABLE_FB_INST_ENTRIES_PROMPT = "enable_fb_inst_entries_prompt";

    @SpKey(type = ValueType.INTEGER)
    public static final String APP_SET_LOCK_COUNT = "app_set_lock_count";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String APP_LOCK_IS_NEW_USER = "app_lock_is_new_user";

    public static final String IS_PERMISSION_GUIDE_SHOWING = "is_permission_guide_showing";

    /**
     * The literal includes no (app_can_use_for_no_priv_app) where the constant name does not;
     * storage uses the literal.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String APP_CAN_USE_FOR_PRIV_APP = "app_can_use_for_no_priv_app";

    public static final String PERMANENT_DENY_PERMISSIONS_SET = "permanent_deny_permissions_set";

    public static final String IS_PERMISSION_UI_SHOWING = "is_permission_UI_showing";

    /**
     * Message id and check time are both LONG, so ids larger than 2,147,483,647 still fit.
     */
    @SpKey(type = ValueType.LONG)
    public static final String LATEST_RECEIVED_MESSAGE_ID = "latest_received_message_id";

    @SpKey(type = ValueType.LONG)
    public static final String LATEST_CHECK_MESSAGE_TIME = "latest_check_message_time";

    /**
     * This literal is written entirely in capitals and must be used that way, since a lowercase
     * spelling is a different key.
     */
    @SpKey(type = ValueType.STRING)
    public static final String FIELD_SHORTCUT_INDEX_INFO = "FIELD_SHORTCUT_INDEX_INFO";

    @SpKey(type = ValueType.LONG)
    public static final String LATEST_REPORT_BUILD_CONFIG_TIME = "latest_report_build_config_time";

    public static final String VPN_PROXY_IS_CONNECTING = "vpn_proxy_is_connecting";

    /**
     * A STRING_SET, unlike the INTEGER VERSION_CODE entry, so version numbers here are kept as
     * text, and a code such as 42 recorded twice stays one element.
     */
    @SpKey(type = ValueType.STRING_SET)
    public static final String VERSION_CODE_HISTORY = "version_code_history";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_CLICKED_ONE_TAP_CLEAN = "has_clicked_one_tap_clean";

    public static final String IS_OPEN_MDSERVER = "is_open_mdserver";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_CLICK_BROWSER_MENU_CREATE_SHORTCUT = "has_click_browser_menu_create_shortcut";

    @SpKey(type = ValueType.STRING_SET)
    public static final String DUAL_APP_BROWSER_GUIDE_SET = "dual_app_browser_guide_set";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_SPEED_MODE_WEAK_DIALOG = "has_show_speed_mode_weak_dialog";

    /**
     * Stored under has_home_layer_guide, without the show part of the constant name.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_HOME_LAYER_GUIDE = "has_home_layer_guide";

    public static final String APP_BLACKLIST_LIST = "app_blacklist_list";

    public static final String APP_BLACKLIST_VERSION = "app_blacklist_version";

    public static final String APP_BLACKLIST_UPDATE_TIME = "app_blacklist_update_time";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_CLONE_HOT_APPS_PAGE = "has_show_clone_hot_apps_page";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_FREQUENTLY_USER_BROWSER_GUIDE = "has_show_frequently_user_browser_guide";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_USE_BROWSER_VPN = "has_use_browser_vpn";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_SHOW_FB_INST_CREATE_SHORTCUT = "has_show_fb_inst_create_shortcut";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String HAS_CONNECT_VPN = "has_connect_vpn";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String CREATE_FOLDER_SHORTCUT_WHEN_BACK = "create_folder_shortcut_when_back";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String BROWSER_MENU_EXIT = "browser_menu_exit";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String BROWSER_CLEAR = "browser_clear";
    @SpKey(type = ValueType.BOOLEAN)
    public static final String BROWSER_CONFIRM = "browser_confirm";

    @SpKey(type = ValueType.BOOLEAN)
    public static final String BROWSER_ENTRANCE_SHORTCUT = "browser_entrance_shortcut";

    public static final String SOCIAL_APPS_SHARED_PACKAGES = "social_apps_shared_packages";

    /**
     * New keys need a literal not already used in this class, since two constants with the same
     * literal read and write one stored value.
     */
    @SpKey(type = ValueType.BOOLEAN)
    public static final String START_APPS_WHEN_BOOT_COMPLETED = "start_apps_when_boot_completed";
}
