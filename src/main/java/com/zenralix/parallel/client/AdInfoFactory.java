package com.zenralix.parallel.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenralix.parallel.model.AdClientInfo;
import com.zenralix.parallel.model.AdDeviceInfo;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.Locale;

/**
 * The app and device facts an ad policy request carries, so the config server can pick the policy
 * for this build, channel and device.
 */
public final class AdInfoFactory {
    private AdInfoFactory() {
    }

    /**
     * The channel network is the one attribution stored under "ad_channel_net_work".
     */
    public static AdClientInfo createClientInfo(Context context) {
        AdClientInfo info = new AdClientInfo();
        String packageName = context.getPackageName();
        info.setPkgName(packageName);
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            info.setVersionCode(packageInfo.versionCode);
            info.setVersionName(packageInfo.versionName);
            info.setInstallerPackageName(pm.getInstallerPackageName(packageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.setDebug((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        info.setChannelNetwork(ConfigPreferences.getInstance().getString("ad_channel_net_work"));
        return info;
    }

    public static AdDeviceInfo createDeviceInfo() {
        AdDeviceInfo info = new AdDeviceInfo();
        info.setModel(Build.MODEL);
        info.setProduct(Build.PRODUCT);
        info.setFingerprint(Build.FINGERPRINT);
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setSdkInt(Build.VERSION.SDK_INT);
        Locale locale = Locale.getDefault();
        info.setLocalLanguage(locale.getLanguage());
        info.setDeviceCountry(locale.getCountry());
        info.setConfigLanguage(Resources.getSystem().getConfiguration().locale.getLanguage());
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        info.setResolutionWidth(metrics.widthPixels);
        info.setResolutionHeight(metrics.heightPixels);
        return info;
    }
}
