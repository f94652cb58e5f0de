package com.zenralix.mdremote.common;

interface IRemoteStatsObserver {
    void onPackageStatsChanged(int vuid, String packageName);
}
