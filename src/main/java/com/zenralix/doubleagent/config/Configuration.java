package com.zenralix.doubleagent.config;

import com.zenralix.doubleagent.R;
import com.zenralix.doubleagent.service.IEngineCallBack;

import java.util.HashMap;

/**
 * Engine-wide settings. The stub component names, authorities and process names here are the ones
 * the manifest declares. The host-dependent values start at this host's defaults and are replaced
 * by the engine callback's answers in apply, which DAApplication.initApplication calls in every
 * process.
 */
public class Configuration {
    public static String HOST_PACKAGE = "com.vapp.aide.intl";

    /**
     * Stub processes are named host package + this prefix + vpid, e.g. "com.vapp.aide.intl:p3".
     */
    public static final String PROXY_PROCESS_NAME_PREFIX = ":p";

    public static final String ACTIVITY_PROXY_CLASSNAME_PREFIX = "com.zenralix.doubleagent.client.proxy.ActivityProxy$P";
    public static final String DIALOG_PROXY_CLASSNAME_PREFIX = "com.zenralix.doubleagent.client.proxy.DialogProxy$P";
    public static final String SERVICE_PROXY_CLASSNAME_PREFIX = "com.zenralix.doubleagent.client.proxy.ServiceProxyImpl$P";
    public static final String ISOLATED_SERVICE_PROXY_CLASSNAME_PREFIX = "com.zenralix.doubleagent.client.proxy.ServiceProxyImpl$IP";
    public static final String PENDING_INTENT_ACTIVITY_PROXY_CLASSNAME = "com.zenralix.doubleagent.service.proxy.PendingIntentActivityProxy";
    public static final String PENDING_INTENT_RECEIVER_PROXY_CLASSNAME = "com.zenralix.doubleagent.service.proxy.PendingIntentReceiverProxy";
    public static final String PENDING_INTENT_SERVICE_PROXY_CLASSNAME = "com.zenralix.doubleagent.service.proxy.PendingIntentServiceProxy";
    public static final String JOB_PROXY_CLASSNAME = "com.zenralix.doubleagent.service.proxy.JobProxy";
    public static final String SHORTCUT_PROXY_CLASSNAME = "com.zenralix.doubleagent.service.proxy.ShortcutProxyActivity";

    /**
     * Per stub process: prefix + vpid; ContentProviderProxy answers prefix + ".provider_proxy".
     */
    public static String PROVIDER_PROXY_AUTHORITY_PREFIX = HOST_PACKAGE + ".proxy";
    public static String PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX = "vappaide";

    public static String NATIVE_64BIT_HELPER = "com.vapp.aide.intl.arm64";
    public static String NATIVE_64BIT_HELPER_AUTHORITY = "vappaidearm64";
    public static int NATIVE_64BIT_HELPER_UID = -1;
    public static boolean NATIVE_64BIT_SUPPORT = false;

    /**
     * vpids 0-49 run in this package; with the 64-bit helper, 50-99 run there.
     */
    public static int MAX_PROCESS_COUNT = 50;
    public static final int EXTRA_BINDER_THREAD_COUNT = 4;

    public static String HOST_ROOT_PATH = "parallel_intl";
    public static String TASK_DESCRIPTION_END_LABEL = "";
    public static boolean AUTO_ADD_GMS_FG_PKGS = true;
    public static boolean DEBUG = false;
    public static boolean LOW_MEMORY_MODE = false;
    public static final boolean MANAGE_NOTIFICATIONS = true;
    public static final boolean MANAGE_ALL_UI_CALLBACK = true;
    public static final int WRAPPER_SDK_VERSION = 1;

    /**
     * Types whose stream extra is redirected when shared, matched as lowercase prefixes.
     */
    public static final String[] SHARE_MULTI_MEDIA_TYPES = {"image/", "video/", "audio/"};

    /**
     * Package name to label (string resource) of the apps that get their own share alias,
     * "parallel.share_" + package; the others share through "parallel.share_remain.apps".
     */
    public static final HashMap<String, Integer> HOT_SHARE_APPS = new HashMap<>();

    static {
        HOT_SHARE_APPS.put("com.facebook.katana", R.string.facebook_share_name);
        HOT_SHARE_APPS.put("com.instagram.android", R.string.instagram_share_name);
        HOT_SHARE_APPS.put("com.tencent.mm", R.string.weixin_share_name);
    }

    public static String getInitProvider() {
        return HOST_PACKAGE + ".initialize";
    }

    public static String getProxyProcessName(int vpid) {
        return (vpid < 50 ? HOST_PACKAGE : NATIVE_64BIT_HELPER) + PROXY_PROCESS_NAME_PREFIX + vpid;
    }

    /**
     * The vpid a stub process name carries, or -1 for any other process name.
     */
    public static int getVPidFromProcessName(String processName) {
        if (processName == null) {
            return -1;
        }
        int index = processName.indexOf(PROXY_PROCESS_NAME_PREFIX);
        if (index < 0) {
            return -1;
        }
        try {
            int vpid = Integer.parseInt(processName.substring(index + PROXY_PROCESS_NAME_PREFIX.length()));
            return vpid >= 0 ? vpid : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void apply(IEngineCallBack callBack) {
        HOST_PACKAGE = callBack.getHostPackage();
        PROVIDER_PROXY_AUTHORITY_PREFIX = HOST_PACKAGE + ".proxy";
        PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX = callBack.getNative64BitProviderAuthority();
        NATIVE_64BIT_HELPER = callBack.getNative64BitHelper();
        NATIVE_64BIT_HELPER_AUTHORITY = callBack.getNative64BitHelperAuthority();
        HOST_ROOT_PATH = callBack.getHostRootPath();
        TASK_DESCRIPTION_END_LABEL = callBack.getTaskDescriptionEndLabel();
        AUTO_ADD_GMS_FG_PKGS = callBack.shouldAutoAddGmsFgPkgs();
        DEBUG = callBack.isDebugModel();
    }
}
