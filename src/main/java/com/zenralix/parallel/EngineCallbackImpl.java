/*
 * Supplies the virtualization engine with host identity and UI values: root path, host and helper
 * package names and authorities, notification icon, task label and task icons. AppHelper variant
 * checks pick the root path, the GMS behaviour and the task label. Notification proxy intents are
 * built through NotificationProxyActivity with the stored DAApp's application context.
 */
package com.zenralix.parallel;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import com.zenralix.multidroid.DAApplication;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.ui.NotificationProxyActivity;
import com.zenralix.parallel.utility.ViewUtils;

/**
 * Answers the multidroid engine's configuration queries for this host. Most values are fixed; a
 * few depend on the AppHelper variant checks.
 */
public final class EngineCallbackImpl extends DAApplication.EngineCallBackImpl {

    private DAApp app;

    public EngineCallbackImpl(DAApp app) {
        this.app = app;
    }


    @Override
    public final String getHostRootPath() {
        // Variant 1 keeps its data under dual_apps; every other build uses parallel_intl.
        return AppHelper.isVariant1() ? "dual_apps" : "parallel_intl";
    }


    @Override
    public final boolean shouldAutoAddGmsFgPkgs() {
        return !AppHelper.isVariant1();
    }


    @Override
    public final boolean isDebugModel(){
        return false;
    }

    @Override
    public final int getUnAvailableShortcutTips() {
        return R.string.create_shortcut_unavailable;
    }


    @Override
    public final int getHostNotificationIcon() {
        return R.mipmap.app_icon;
    }


    @Override
    public final PendingIntent createNotificationProxyIntent(final int userId, final String pkg, final int appId,
                                                                final String largeIcon, final String tinyIcon, final PendingIntent originIntent) {
        // The large and tiny icon values are joined into a single string before being passed on.
        return NotificationProxyActivity.buildPendingIntent(app.getApplicationContext(), userId, pkg, appId, largeIcon + tinyIcon, originIntent);
    }


    @Override
    public final String getTaskDescriptionEndLabel() {
        // Variants 35 and 1 get no suffix; all others append "(Parallel)" to task labels.
        return AppHelper.isVariant35() || AppHelper.isVariant1() ? "" : "(Parallel)";
    }

    @Override
    public final String getNative64BitHelper() {
        return "com.vapp.aide.intl.arm64";
    }

    @Override
    public final String getNative64BitHelperAuthority() {
        return "vappaidearm64";
    }

    @Override
    public final String getNative64BitProviderAuthority() {
        return "vappaide";
    }

    @Override
    public final String getHostPackage() {
        return "com.vapp.aide.intl";
    }

    @Override
    public final boolean getBillingStatus() {
        // Always reports billing as active.
        return true;
    }

    @Override
    public final Bitmap getAppTaskIcon(String packageName) {
        // Task icons come from ViewUtils.loadAppIcon by package name.
        return ViewUtils.loadAppIcon(packageName);
    }
}
