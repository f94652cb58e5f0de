package com.zenralix.doubleagent.client;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * The search manager's answer for activities of packages installed only in the space, which the
 * system's search service doesn't know: read from the activity's "android.app.searchable"
 * meta-data as the system reads it.
 */
public class LocalSearchManager {
    public static SearchableInfo getSearchableInfo(ComponentName componentName) {
        ActivityInfo info = LocalPackageService.getInstance().getPluginActivityInfo(componentName, PackageManager.GET_META_DATA);
        if (info == null) {
            return null;
        }
        try {
            return (SearchableInfo) SearchableInfo.class
                    .getMethod("getActivityMetaData", android.content.Context.class, ActivityInfo.class, int.class)
                    .invoke(null, LocalActivityService.getInstance().getHostContext(), info, Process.myUid() / 100000);
        } catch (Exception e) {
            return null;
        }
    }
}
