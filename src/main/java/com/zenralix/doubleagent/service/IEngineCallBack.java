package com.zenralix.doubleagent.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * What the engine asks of the host app that embeds it.
 */
public interface IEngineCallBack {

    boolean getBillingStatus();

    String getNotificationAccessGuideAction();

    String getHostRootPath();

    String getHostPackage();

    String getNative64BitHelper();

    String getNative64BitHelperAuthority();

    String getNative64BitProviderAuthority();

    Bitmap getAppTaskIcon(String packageName);

    int getUnAvailableShortcutTips();

    boolean shouldAutoAddGmsFgPkgs();

    boolean isDebugModel();

    int getHostNotificationIcon();

    PendingIntent createNotificationProxyIntent(int userId, String packageName, int appId, String largeIcon,
                                                String tinyIcon, PendingIntent originIntent);

    String getTaskDescriptionEndLabel();
}
