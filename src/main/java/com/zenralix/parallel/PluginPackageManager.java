package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The packages installed into one user of the space from an APK (plugins), for the SDK provider.
 */
public final class PluginPackageManager {
    private final Context context;
    private final int vuid;

    public PluginPackageManager(Context context, int vuid) {
        this.context = context;
        this.vuid = vuid;
    }

    /**
     * Empty when the engine cannot be reached.
     */
    public final Collection<PackageInfo> getInstalledPackages() {
        List<PackageInfo> packages = PackageClient.getInstance(context).getInstalledPackageInfos(vuid);
        return packages != null ? packages : Collections.<PackageInfo>emptyList();
    }
}
