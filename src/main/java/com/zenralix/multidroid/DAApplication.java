package com.zenralix.multidroid;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.service.DAActivityManager;

import java.util.Map;

/**
 * The host-side callback bases: each answers every call with a neutral value, and the host's
 * implementations override what they know.
 */
public class DAApplication {

    @Keep
    public static class EngineCallBackImpl extends com.zenralix.doubleagent.DAApplication.EngineCallBackImpl {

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

    @Keep
    public static class UICallBackImpl extends DAActivityManager.UICallBackImpl {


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
}
