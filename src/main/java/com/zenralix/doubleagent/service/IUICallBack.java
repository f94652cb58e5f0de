package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.ResultReceiver;

import java.util.Map;

/**
 * Events the engine reports to the host app's user interface, and the few values it asks of it.
 * Called in the engine's own process, through UICallbackDelegate.
 */
public interface IUICallBack {

    void reportThirdAppCrash(String processName, boolean first);

    void reportUserData(int userId, Map data);

    void reportThirdAppLauncherActivityStart(int userId, int appId, String packageName, String name);

    int getNotificationIconOverride(String packageName);

    void reportAppProcessStart(int appPid, String packageName, String processName);

    void reportPackageStart(String packageName);

    void reportNewAccountAdded(String psAccount);

    String getDeviceId();

    void onMobileAppDownloadAutoCancel(String psPackageName);

    boolean reportAppFirstLaunch(int userId, String packageName, String className);

    void reportInstallReferrer(int appPid, ComponentName componentName, Intent intent);

    int getShortCutBorderId();

    void reportActivityResume(ComponentName componentName);

    void reportActivityPause(ComponentName component);

    void reportActivityCreate(ComponentName componentName);

    void reportGMSInitialize();

    void reportNativeHelperInstalled();

    void reportTaskFinished(ComponentName component);

    String getPsBrowserAction();

    void reportActivityWindowBounds(ComponentName who, Rect windowRect);

    void reportActivityAfterResume(ComponentName who, int userId, int taskId);

    void reportAppExit(String packageName);

    void reportFirstActivityCreate(int pid);

    boolean reportLaunchActivityFromHistory(int userId, String packageName, ResultReceiver resultReceiver);
}
