package com.zenralix.mdremote.service;

import android.content.Context;

import com.zenralix.doubleagent.service.DAAppLaunchInfo;
import com.zenralix.mdremote.common.IAppLaunchInfo;

final class AppLaunchStub extends IAppLaunchInfo.Stub {
    private DAAppLaunchInfo appLaunchInfo;

    AppLaunchStub(Context context) {
        appLaunchInfo = DAAppLaunchInfo.getInstance(context);
    }

    @Override
    public final void removeLaunchedApp(int vuid, String packageName) {
        appLaunchInfo.removeLaunchedApp(vuid, packageName);
    }

    @Override
    public final void addLaunchedApp(int vuid, String packageName) {
        appLaunchInfo.addLaunchedApp(vuid, packageName);
    }

    @Override
    public final boolean isAppLaunched(int vuid, String packageName) {
        return appLaunchInfo.isAppLaunched(vuid, packageName);
    }

}
