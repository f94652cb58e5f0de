package com.zenralix.parallel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import java.util.ArrayList;
import java.util.List;

import com.zenralix.doubleagent.utility.PackageManagerEx;

/**
 * Share targets inside the space for the SDK provider: the activities of cloned apps that take a
 * share intent, and sending the intent to one of them in the clone user.
 */
public final class ShareManager {
    private final DAApp app;

    public ShareManager(DAApp app) {
        this.app = app;
    }

    public final List<ResolveInfo> getShareEntries(Intent intent) {
        int vuid = app.getMdServerFlag();
        PackageClient packageClient = PackageClient.getInstance(app);
        List<ResolveInfo> entries = new ArrayList<>();
        for (ResolveInfo info : new PackageManagerEx(app, vuid).queryIntentActivities(intent, 0)) {
            if (packageClient.isPluginPackage(vuid, info.activityInfo.packageName)) {
                entries.add(info);
            }
        }
        return entries;
    }

    public final void shareToApp(ResolveInfo resolveInfo, Intent intent) {
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        ProcessClient.getInstance(app).dispatchIntent(app.getMdServerFlag(), intent);
    }
}
