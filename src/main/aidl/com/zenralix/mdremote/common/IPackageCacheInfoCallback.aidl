package com.zenralix.mdremote.common;

import android.content.pm.PackageInfo;

interface IPackageCacheInfoCallback {
    void onPackageCacheInvalidated();
    void onPackageInfoChanged(in PackageInfo packageInfo, String packageName, boolean replace);
    void onPackageRemoved(String packageName, boolean replace);
}
