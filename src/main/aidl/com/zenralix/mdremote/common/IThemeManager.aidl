package com.zenralix.mdremote.common;

import android.content.pm.ApplicationInfo;
import com.zenralix.doubleagent.service.plugin.ThemeConfig;

interface IThemeManager {
    ThemeConfig registerTheme(String packageName);
    void unregisterTheme(String packageName);
    int enableTheme(int uid, String packageName);
    int disableTheme(int uid, String packageName);
    ThemeConfig getEnabledTheme(int uid, String packageName);
    ThemeConfig[] getRegisteredThemes(String packageName);
    boolean isThemePluginType(in ApplicationInfo app);
    boolean isThemeEnabled(int uid, String packageName);
}
