/*
 * Holds fixed sets of package names and broadcast actions that other hook code queries through
 * boolean lookups or reads directly. The static initializer fills everything once at class load,
 * and some entries depend on the process ABI, the SDK level and Configuration flags as they stand
 * at that moment. initGmsWhiteList builds the foreground and background package sets, unions them
 * into GMS_PKG_LIST, and then onGmsSupportChanged(true) copies them into WHITE_LIST_APPS. Every
 * collection is a public, mutable HashMap or HashSet shared by all callers.
 */
package com.zenralix.doubleagent.client.hook.oem;

import android.content.Intent;
import android.os.Build;

import com.zenralix.doubleagent.client.MachineUtils;
import com.zenralix.doubleagent.config.Configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WhiteLists {
    public static final String GMS = "com.google.android.gms";
    public static final String GOOGLE_SHARE_UID = "com.google.uid.shared";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String GMS_VENDING = "com.android.vending";
    public static final String GMS_ANDROID_WEAR_PKG = "com.google.android.wearable.app";
    public static final String GMS_ANDROID_WEAR_PKG_CN = "com.google.android.wearable.app.cn";

    /**
     * Keys are package names. The value is false for the two entries below and for background
     * packages, and true for foreground packages added when AUTO_ADD_GMS_FG_PKGS is set. isCoreApp
     * reads only the keys.
     */
    public static Map<String, Boolean> WHITE_LIST_APPS = new HashMap();
    public static Set<String> FULL_REDIRECTIONS = new HashSet();
    public static Set<String> FORGE_UID_GROUPS = new HashSet();
    public static Set<String> NOTIFICATION_FIXBG_WHITE_LIST = new HashSet();
    public static Set<String> PACKAGES_FOR_UID_GROUP = new HashSet();
    public static Set<String> SYSTEM_BROADCAST_WAKEUP_APPS = new HashSet();

    public static Set<String> GMS_FG_PKG_LIST = new HashSet();
    public static Set<String> GMS_BG_PKG_LIST = new HashSet();
    public static Set<String> GMS_PKG_LIST = new HashSet();

    public static Set<String> SYSTEM_PROTECT_BROADCAST_ACTIONS = new HashSet();
    public static Set<String> ALWAYS_ON_BROADCASTS = new HashSet();
    public static Set<String> APP_CRASH_NOT_EXIT = new HashSet();
    public static Set<String> APP_NEED_APPLICATION_NULL_BEFORE_MAKE = new HashSet();

    static {
        WHITE_LIST_APPS.put("com.xiaomi.gamecenter.sdk.service", false);
        WHITE_LIST_APPS.put("com.meizu.gamecenter.service", false);

        // Runs before the other sets are filled and reads Configuration.AUTO_ADD_GMS_FG_PKGS at
        // this point, so changing that flag later does not alter WHITE_LIST_APPS.
        initGmsWhiteList();
        // When the process ABI is "x86", FULL_REDIRECTIONS stays empty.
        if (!"x86".equals(MachineUtils.getProcessAbi())) {
            FULL_REDIRECTIONS.add("com.dewmobile.kuaiya");
            FULL_REDIRECTIONS.add("com.qihoo.appstore");
            FULL_REDIRECTIONS.add("com.feiniu.market");
            FULL_REDIRECTIONS.add("com.hcg.cok.ewan");
            FULL_REDIRECTIONS.add("jp.naver.line.android");
            FULL_REDIRECTIONS.add("com.whatsapp");
            FULL_REDIRECTIONS.add("com.ea.gp.fifamobile");
            FULL_REDIRECTIONS.add("com.whaff.whaffapp");
            FULL_REDIRECTIONS.add("com.example.businesshall");
            FULL_REDIRECTIONS.add("com.ubercab");
            // This entry is added only below API 21 (LOLLIPOP), so on newer devices that package
            // is absent here even on non-x86 ABIs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                FULL_REDIRECTIONS.add("com.facebook.katana");
            }
        }
        // FORGE_UID_GROUPS and PACKAGES_FOR_UID_GROUP have no lookup method in this class, so
        // callers read the fields directly.
        FORGE_UID_GROUPS.add(GOOGLE_SHARE_UID);
        PACKAGES_FOR_UID_GROUP.add(FACEBOOK);

        NOTIFICATION_FIXBG_WHITE_LIST.add("com.tencent.mobileqq");

        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.tencent.mobileqq");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.tencent.mm");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.immomo.momo");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.tencent.qqlite");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.whatsapp");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.facebook.katana");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.tencent.minihd.qq");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("jp.naver.line.android");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.alibaba.android.rimet");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.tencent.mobileqqi");
        SYSTEM_BROADCAST_WAKEUP_APPS.add("com.xiaomi.shop");

        // Three platform package actions plus a proxy-change action written as a raw string, since
        // this set holds plain action strings.
        SYSTEM_PROTECT_BROADCAST_ACTIONS.add(Intent.ACTION_PACKAGE_ADDED);
        SYSTEM_PROTECT_BROADCAST_ACTIONS.add(Intent.ACTION_PACKAGE_REMOVED);
        SYSTEM_PROTECT_BROADCAST_ACTIONS.add(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        SYSTEM_PROTECT_BROADCAST_ACTIONS.add("android.intent.action.PROXY_CHANGE");
        ALWAYS_ON_BROADCASTS.add("com.google.android.c2dm.intent.RECEIVE");

        APP_CRASH_NOT_EXIT.add("com.linecorp.LGGRTHN");
        APP_CRASH_NOT_EXIT.add("com.enstage.wibmo.hdfc");

        APP_NEED_APPLICATION_NULL_BEFORE_MAKE.add("com.bilibili.app.in");
        APP_NEED_APPLICATION_NULL_BEFORE_MAKE.add("tv.danmaku.bili");
        APP_NEED_APPLICATION_NULL_BEFORE_MAKE.add("com.bilibili.app.blue");
    }


    /**
     * Builds the foreground and background sets, adds one extra background package when
     * MachineUtils.isAndroid_O() is true, and fills GMS_PKG_LIST.
     */
    private static void initGmsWhiteList() {
        GMS_FG_PKG_LIST.add(GMS_VENDING);
        GMS_FG_PKG_LIST.add("com.google.android.play.games");
        GMS_FG_PKG_LIST.add(GMS_ANDROID_WEAR_PKG);
        GMS_FG_PKG_LIST.add(GMS_ANDROID_WEAR_PKG_CN);

        GMS_BG_PKG_LIST.add("com.google.android.gsf");
        GMS_BG_PKG_LIST.add(GMS);
        GMS_BG_PKG_LIST.add("com.google.android.gsf.login");
        GMS_BG_PKG_LIST.add("com.google.android.instantapps.supervisor");
        GMS_BG_PKG_LIST.add("com.google.android.backuptransport");
        GMS_BG_PKG_LIST.add("com.google.android.backup");
        GMS_BG_PKG_LIST.add("com.google.android.configupdater");
        GMS_BG_PKG_LIST.add("com.google.android.syncadapters.contacts");
        GMS_BG_PKG_LIST.add("com.google.android.feedback");
        GMS_BG_PKG_LIST.add("com.google.android.onetimeinitializer");
        GMS_BG_PKG_LIST.add("com.google.android.partnersetup");
        GMS_BG_PKG_LIST.add("com.google.android.setupwizard");
        GMS_BG_PKG_LIST.add("com.google.android.syncadapters.calendar");

        if (MachineUtils.isAndroid_O()) {
            GMS_BG_PKG_LIST.add("com.google.android.gms.policy_sidecar_o");
        }

        // The union is taken after both sets are complete, so packages added to either set later
        // do not appear in GMS_PKG_LIST.
        GMS_PKG_LIST.addAll(GMS_BG_PKG_LIST);
        GMS_PKG_LIST.addAll(GMS_FG_PKG_LIST);

        onGmsSupportChanged(true);
    }

    /**
     * Only key membership counts, so foreground (true) and background (false) entries both
     * qualify. The GMS_PKG_LIST check still covers foreground packages when AUTO_ADD_GMS_FG_PKGS
     * kept them out of WHITE_LIST_APPS.
     */
    public static boolean isCoreApp(String pkgName) {
        return WHITE_LIST_APPS.keySet().contains(pkgName) || GMS_PKG_LIST.contains(pkgName);
    }

    /**
     * With enable true it adds the background packages as false, and the foreground packages as
     * true when AUTO_ADD_GMS_FG_PKGS is set. With enable false it removes those same keys and
     * leaves the two non-GMS entries in place. The shown code calls it only with true.
     */
    private static void onGmsSupportChanged(boolean enable) {
        if (enable) {
            for (String pkg : GMS_BG_PKG_LIST) {
                WHITE_LIST_APPS.put(pkg, false);
            }
            if (Configuration.AUTO_ADD_GMS_FG_PKGS) {
                for (String pkg : GMS_FG_PKG_LIST) {
                    WHITE_LIST_APPS.put(pkg, true);
                }
            }
        } else {
            for (String pkg : GMS_BG_PKG_LIST) {
                WHITE_LIST_APPS.remove(pkg);
            }
            if (Configuration.AUTO_ADD_GMS_FG_PKGS) {
                for (String pkg : GMS_FG_PKG_LIST) {
                    WHITE_LIST_APPS.remove(pkg);
                }
            }
        }

    }

    public static boolean isGMSPackage(String pkg) {
        return GMS_PKG_LIST.contains(pkg);
    }

    public static boolean isNotGMSPackage(String pkg) {
        return !isGMSPackage(pkg);
    }

    /**
     * LOW_MEMORY_MODE overrides the set and makes this return false for every package.
     */
    public static boolean isStaticReceiverPersistent(String packageName) {
        if (Configuration.LOW_MEMORY_MODE) {
            return false;
        }
        return SYSTEM_BROADCAST_WAKEUP_APPS.contains(packageName);
    }

    /**
     * Calls getAction directly, so the intent must be non-null. A null action matches nothing,
     * because the set holds only the one action string.
     */
    public static boolean isAlwaysOnBroadcast(Intent intent) {
        return ALWAYS_ON_BROADCASTS.contains(intent.getAction());
    }

    public static boolean isAppCrashNotExit(String packageName) {
        return APP_CRASH_NOT_EXIT.contains(packageName);
    }

    public static boolean isAppNeedNullApp(String packageName) {
        return APP_NEED_APPLICATION_NULL_BEFORE_MAKE.contains(packageName);
    }

    /**
     * Compares a single package name ignoring case; a null name gives false.
     */
    public static boolean isLeguSolidApp(String packageName){
        return "com.letv.jr".equalsIgnoreCase(packageName);
    }
}
