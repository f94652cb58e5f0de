/*
 * Exposes WhiteLists' app and package collections and its core-app check under this package. The
 * fields hold the same collection objects, so a change made through either name shows in both.
 */
package com.zenralix.parallel;

import com.zenralix.doubleagent.client.hook.oem.WhiteLists;

import java.util.Map;
import java.util.Set;

public final class AppWhiteLists {

    public static Map<String, Boolean> whiteListApps = WhiteLists.WHITE_LIST_APPS;

    public static Set<String> fgPackages = WhiteLists.GMS_FG_PKG_LIST;
    public static Set<String> gmsPackages = WhiteLists.GMS_PKG_LIST;

    public static boolean isCoreApp(String name) {
        return WhiteLists.isCoreApp(name);
    }
}
