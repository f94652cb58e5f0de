package com.zenralix.multidroid;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.zenralix.multidroid.DAApplication;

@Keep
public class DAApplication$EngineCallBackImpl extends DAApplication.EngineCallBackImpl {

    @Override
    public String getHostRootPath() {
        return null;
    }

    @Override
    public String getHostPackage() {
        return null;
    }

    @Override
    public boolean getBillingStatus() {
        return false;
    }

    @Override
    public String getNative64BitHelperAuthority() {
        return null;
    }

    @Override
    public String getNative64BitProviderAuthority() {
        return null;
    }

    @Override
    public Bitmap getAppTaskIcon(String packageName) {
        return null;
    }

    @Override
    public int getUnAvailableShortcutTips() {
        return 0;
    }

    @Override
    public boolean shouldAutoAddGmsFgPkgs() {
        return false;
    }

    @Override
    public String getNative64BitHelper() {
        return null;
    }

    @Override
    public boolean isDebugModel() {
        return false;
    }

    @Override
    public int getHostNotificationIcon() {
        return 0;
    }

    @Override
    public PendingIntent createNotificationProxyIntent(int uid, String packageName, int notifyType, String title,
                                                       String text, PendingIntent originIntent) {
        return null;
    }

    /**
     * The same fixed label is returned on every call, whatever the task.
     */
    @Override
    public String getTaskDescriptionEndLabel() {
        return "PS";
    }

}
