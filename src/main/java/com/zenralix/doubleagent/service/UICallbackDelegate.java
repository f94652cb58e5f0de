/*
 * Forwards every IUICallBack call to a settable target, running the target under this process's
 * own binder identity instead of the identity of the remote caller that triggered the call. Each
 * method saves the token from Binder.clearCallingIdentity, calls the same method on delegate with
 * the same arguments, then restores that token so code after the call sees the original caller
 * again. setDelegate must run before any callback, because every method dereferences delegate
 * without a null check. Five of the six value-returning methods restore the identity in a finally
 * block.
 */
package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.ResultReceiver;

import java.util.Map;

public class UICallbackDelegate implements IUICallBack {

    /**
     * Target of all forwarded calls. It is null until setDelegate is called, and each method reads
     * it once, at the point of forwarding.
     */
    private IUICallBack delegate;

    /**
     * Can be called again to retarget. A call that has already read the field keeps using the
     * previous target.
     */
    public void setDelegate(IUICallBack delegate) {
        this.delegate = delegate;
    }

    @Override
    public void reportThirdAppCrash(String processName, boolean first) {
        // The clear and restore pair brackets only the delegate call, so any permission checks the
        // delegate makes run against this process rather than the binder caller.
        long oldId = Binder.clearCallingIdentity();
        delegate.reportThirdAppCrash(processName, first);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportUserData(int userId, Map data) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportUserData(userId, data);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportThirdAppLauncherActivityStart(int userId, int appId, String packageName, String name) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportThirdAppLauncherActivityStart(userId, appId, packageName, name);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public int getNotificationIconOverride(String packageName) {
        long oldId = Binder.clearCallingIdentity();
        // The try/finally makes the restore run even when the delegate throws, while still
        // returning the delegate's value after the restore.
        try {
            return delegate.getNotificationIconOverride(packageName);
        } finally {
            Binder.restoreCallingIdentity(oldId);
        }
    }

    @Override
    public void reportAppProcessStart(int appPid, String packageName, String processName) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportAppProcessStart(appPid, packageName, processName);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportPackageStart(String packageName) {
        long oldId = Binder.clearCallingIdentity();
        // A void method needs no result handling, so the restore follows the call directly.
        delegate.reportPackageStart(packageName);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportNewAccountAdded(String psAccount) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportNewAccountAdded(psAccount);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public String getDeviceId() {
        long oldId = Binder.clearCallingIdentity();
        try {
            return delegate.getDeviceId();
        } finally {
            Binder.restoreCallingIdentity(oldId);
        }
    }

    @Override
    public void onMobileAppDownloadAutoCancel(String psPackageName) {
        long oldId = Binder.clearCallingIdentity();
        delegate.onMobileAppDownloadAutoCancel(psPackageName);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public boolean reportAppFirstLaunch(int userId, String packageName, String className) {
        long oldId = Binder.clearCallingIdentity();
        try {
            return delegate.reportAppFirstLaunch(userId, packageName, className);
        } finally {
            Binder.restoreCallingIdentity(oldId);
        }
    }

    @Override
    public void reportInstallReferrer(int appPid, ComponentName componentName, Intent intent) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportInstallReferrer(appPid, componentName, intent);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public int getShortCutBorderId() {
        long oldId = Binder.clearCallingIdentity();
        try {
            return delegate.getShortCutBorderId();
        } finally {
            Binder.restoreCallingIdentity(oldId);
        }
    }

    @Override
    public void reportActivityResume(ComponentName componentName) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportActivityResume(componentName);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportActivityPause(ComponentName component) {
        // The token is held in a local named id here, but it plays the same role as oldId in the
        // other methods.
        long id = Binder.clearCallingIdentity();
        delegate.reportActivityPause(component);
        Binder.restoreCallingIdentity(id);
    }

    @Override
    public void reportActivityCreate(ComponentName componentName) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportActivityCreate(componentName);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportGMSInitialize() {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportGMSInitialize();
        // This method takes no arguments, so the identity bracket is the only thing added around
        // the forwarded call.
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportNativeHelperInstalled() {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportNativeHelperInstalled();
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportTaskFinished(ComponentName component) {
        long id = Binder.clearCallingIdentity();
        delegate.reportTaskFinished(component);
        Binder.restoreCallingIdentity(id);
    }

    @Override
    public String getPsBrowserAction() {
        long oldId = Binder.clearCallingIdentity();
        try {
            return delegate.getPsBrowserAction();
        } finally {
            Binder.restoreCallingIdentity(oldId);
        }
    }

    @Override
    public void reportActivityWindowBounds(ComponentName who, Rect windowRect) {
        long oldId = Binder.clearCallingIdentity();
        // windowRect goes to the delegate exactly as given, and no copy is made here.
        delegate.reportActivityWindowBounds(who, windowRect);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportActivityAfterResume(ComponentName who, int userId, int taskId) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportActivityAfterResume(who, userId, taskId);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportAppExit(String packageName) {
        long oldId = Binder.clearCallingIdentity();
        delegate.reportAppExit(packageName);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public void reportFirstActivityCreate(int pid) {
        long oldId = Binder.clearCallingIdentity();
        // pid is forwarded as a plain int, with no lookup or check in this class.
        delegate.reportFirstActivityCreate(pid);
        Binder.restoreCallingIdentity(oldId);
    }

    @Override
    public boolean reportLaunchActivityFromHistory(int userId, String packageName, ResultReceiver resultReceiver) {
        long oldId = Binder.clearCallingIdentity();
        // The result is held in a local so that the identity is restored before the value is
        // returned.
        boolean result = delegate.reportLaunchActivityFromHistory(userId, packageName, resultReceiver);
        Binder.restoreCallingIdentity(oldId);
        return result;
    }
}
