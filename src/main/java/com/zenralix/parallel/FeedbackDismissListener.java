/*
 * Records how the feedback-style crash dialog was closed and how long it stayed open, under the
 * "feedback" label that UiCallbackImpl used when showing it.
 */
package com.zenralix.parallel;

import android.content.pm.PackageInfo;

import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.BaseFloatWindow;
import com.zenralix.parallel.widgets.FloatDialog;

final class FeedbackDismissListener implements BaseFloatWindow.FloatWindowDismissListener {
    private long startTime;
    private PackageInfo packageInfo;
    private boolean isUpdate;
    private boolean isNew;
    private boolean hasAlternate;

    FeedbackDismissListener(long startTime, PackageInfo packageInfo, boolean isUpdate, boolean isNew,
                                   boolean hasAlternate) {
        this.startTime = startTime;
        this.packageInfo = packageInfo;
        this.isUpdate = isUpdate;
        this.isNew = isNew;
        this.hasAlternate = hasAlternate;
    }

    @Override
    public void onDismiss(BaseFloatWindow window) {
        // The cast assumes the window is a FloatDialog; any other window type throws
        // ClassCastException.
        FloatDialog floatDialog = (FloatDialog) window;
        // Seconds since startTime: a dialog shown 12,500 ms earlier gives 12.5 before rounding.
        float duration = ViewUtils.round((System.currentTimeMillis() - startTime) / 1000.0f);
        FeatureManager.trackThirdPartyCrashClose(packageInfo.packageName, "feedback", floatDialog.getCloseMethod(), isUpdate, isNew, hasAlternate, duration);
    }
}
