package com.zenralix.multidroid;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.service.DAActivityManager;

import java.util.Map;

@Keep
public class DAApplication$UICallBackImpl extends DAActivityManager.UICallBackImpl {

    /**
     * Returns 0 for every package name.
     */
    @Override
    public int getNotificationIconOverride(String packageName) {
        return 0;
    }

    @Override
    public void reportAppProcessStart(int userId, String packageName, String processName) {

    }

    @Override
    public void reportPackageStart(String packageName) {

    }

    @Override
    public void reportUserData(int type, Map map) {

    }

    @Override
    public void reportNewAccountAdded(String accountType) {

    }

    @Override
    public void onMobileAppDownloadAutoCancel(String packageName) {

    }

    /**
     * Returns false for every user, package and class name.
     */
    @Override
    public boolean reportAppFirstLaunch(int userId, String packageName, String className) {
        return false;
    }


    @Override
    public void reportFirstActivityCreate(int userId) {

    }

    @Override
    public void reportInstallReferrer(int userId, ComponentName componentName, Intent intent) {

    }

    @Override
    public int getShortCutBorderId() {
        return 0;
    }

    @Override
    public void reportActivityResume(ComponentName componentName) {

    }

    @Override
    public void reportActivityPause(ComponentName componentName) {

    }

    @Override
    public void reportActivityCreate(ComponentName componentName) {

    }

    @Override
    public void reportGMSInitialize() {

    }

    @Override
    public void reportThirdAppCrash(String packageName, boolean flag) {

    }

    @Override
    public void reportThirdAppLauncherActivityStart(int userId, int flags, String packageName, String className) {

    }

    @Override
    public void reportNativeHelperInstalled() {

    }

    @Override
    public void reportTaskFinished(ComponentName componentName) {

    }

    /**
     * Returns null on every call.
     */
    @Override
    public String getPsBrowserAction() {
        return null;
    }

    @Override
    public void reportActivityWindowBounds(ComponentName componentName, Rect rect) {

    }

    @Override
    public void reportActivityAfterResume(ComponentName componentName, int userId, int taskId) {

    }

    @Override
    public void reportAppExit(String packageName) {

    }
}
