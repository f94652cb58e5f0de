package com.zenralix.mdremote.common;

interface IAppLaunchInfo {
    void removeLaunchedApp(int vuid, String packageName);
    void addLaunchedApp(int vuid, String packageName);
    boolean isAppLaunched(int vuid, String packageName);
}
