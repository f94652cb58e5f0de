/*
 * Describes a package that declares a theme for another package through its application meta-data,
 * and carries that description between processes. createFromMetadata reads the meta-data from
 * PackageManager, rejects the package unless the required values are valid, and records the
 * modification times of the theme APK and the target APK. There are two serialised forms. The full
 * Parcelable form writes all ten fields, and the Parcel constructor must read them back in the
 * same order. The persistent form stores only the package name and the two timestamps.
 * createFromPersistentParcel re-reads everything else from the installed package, so a stored
 * record yields null once that package is gone or its meta-data no longer passes validation.
 */
package com.zenralix.doubleagent.service.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.config.Configuration;

import java.io.File;

public class ThemeConfig implements Parcelable {
    /**
     * Keys in the package's application meta-data bundle; both factory methods read the same keys
     * and apply the same validation.
     */
    public static final String THEME_TARGET = "theme_target";
    public static final String THEME_ENTRY = "theme_entry";
    public static final String THEME_SDK_MIN = "theme_sdk_min";
    public static final String THEME_CONFIGURATOR = "theme_config";
    public static final String THEME_TARGET_VERSION_MIN = "theme_target_version_min";
    public static final String THEME_TARGET_VERSION_MAX = "theme_target_version_max";
    public static final String THEME_ICON_REPLACEMENT = "theme_icon_replace";
    /**
     * theme is the package whose meta-data was read; target is the theme_target value, which
     * createFromMetadata also looks up as an installed package name.
     */
    public String theme;
    public String target;
    public int minSDK;
    public int iconReplace;
    public String clientEntry;
    public String configEntry;
    public int targetMinVersion;
    public int targetMaxVersion;
    /**
     * Both timestamps are APK file modification times; targetLastModified stays 0 when the target
     * package cannot be looked up.
     */
    public long lastModified;
    public long targetLastModified;

    /**
     * Private, so instances come only from the two factory methods or from CREATOR.
     */
    private ThemeConfig(String themePkg, String targetPkg, int minSdk, String clientEntry, String configEntry,
                        int iconReplaceStatus, int minVersion, int maxVersion,
                        long lastModified, long targetLastModified) {
        this.theme = themePkg;
        this.target = targetPkg;
        this.minSDK = minSdk;
        this.clientEntry = clientEntry;
        this.configEntry = configEntry;
        this.iconReplace = iconReplaceStatus;
        this.targetMinVersion = minVersion;
        this.targetMaxVersion = maxVersion;
        this.lastModified = lastModified;
        this.targetLastModified = targetLastModified;
    }

    /**
     * Reads must follow writeToParcel exactly; swapping two reads of the same type would silently
     * assign values to the wrong fields.
     */
    protected ThemeConfig(Parcel in) {
        theme = in.readString();
        target = in.readString();
        minSDK = in.readInt();
        clientEntry = in.readString();
        configEntry = in.readString();
        iconReplace = in.readInt();
        targetMinVersion = in.readInt();
        targetMaxVersion = in.readInt();
        lastModified = in.readLong();
        targetLastModified = in.readLong();
    }

    public static final Creator<ThemeConfig> CREATOR = new Creator<ThemeConfig>() {
        @Override
        public ThemeConfig createFromParcel(Parcel in) {
            return new ThemeConfig(in);
        }

        @Override
        public ThemeConfig[] newArray(int size) {
            return new ThemeConfig[size];
        }
    };

    /**
     * Returns null rather than throwing, both on invalid meta-data and on any exception, including
     * a package name that is not installed. For example, if theme_sdk_min is larger than
     * Configuration.WRAPPER_SDK_VERSION, the package is rejected.
     */
    public static ThemeConfig createFromMetadata(PackageManager pm, String pkgName) {
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle themeConfig = appInfo.metaData;
            // Only these four keys are required. theme_icon_replace, theme_target_version_min and
            // theme_target_version_max may be absent, and getInt gives 0 for a missing key; a
            // maximum of 0 sets no upper bound.
            if (themeConfig == null ||
                    !themeConfig.containsKey(ThemeConfig.THEME_TARGET) ||
                    !themeConfig.containsKey(ThemeConfig.THEME_ENTRY) ||
                    !themeConfig.containsKey(ThemeConfig.THEME_SDK_MIN) ||
                    !themeConfig.containsKey(ThemeConfig.THEME_CONFIGURATOR)) {
                return null;
            }
            // Bundle getString returns null and getInt returns 0 when a value was declared with
            // another type, so a theme_sdk_min given as a string reads as 0 and fails the check
            // below.
            String target = themeConfig.getString(ThemeConfig.THEME_TARGET);
            String entry = themeConfig.getString(ThemeConfig.THEME_ENTRY);
            // The configurator value is stored without a null check, so configEntry may be null.
            String configurator = themeConfig.getString(ThemeConfig.THEME_CONFIGURATOR);
            int sdkMin = themeConfig.getInt(ThemeConfig.THEME_SDK_MIN);
            int iconReplace = themeConfig.getInt(ThemeConfig.THEME_ICON_REPLACEMENT);
            int targetMinVersion = themeConfig.getInt(ThemeConfig.THEME_TARGET_VERSION_MIN);
            int targetMaxVersion = themeConfig.getInt(ThemeConfig.THEME_TARGET_VERSION_MAX);
            // targetMinVersion must be at least 1, so a missing or zero theme_target_version_min
            // rejects the package; targetMaxVersion is not checked here.
            if (target == null ||
                    entry == null ||
                    sdkMin <= 0 ||
                    sdkMin > Configuration.WRAPPER_SDK_VERSION ||
                    targetMinVersion <= 0) {
                return null;
            }
            // File.lastModified returns 0 when the path does not exist or cannot be read.
            File pkgLastModifiedHelper = new File(appInfo.publicSourceDir);
            long targetLastModified = 0;
            // A separate try means a target package that is not installed leaves
            // targetLastModified at 0 but still yields a ThemeConfig.
            try {
                File targetLastFiledHelper = new File(pm.getApplicationInfo(target, 0).publicSourceDir);
                targetLastModified = targetLastFiledHelper.lastModified();
            } catch (Exception ignored) {

            }
            return new ThemeConfig(pkgName, target, sdkMin, entry, configurator,
                    iconReplace, targetMinVersion, targetMaxVersion,
                    pkgLastModifiedHelper.lastModified(), targetLastModified);

        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * The three values are read before the try, so the parcel always advances past this record,
     * even when null is returned. The returned timestamps are the stored ones, not the current
     * file times.
     */
    public static ThemeConfig createFromPersistentParcel(Parcel p, PackageManager pm) {
        String themePkgName = p.readString();
        long pkgLastModified = p.readLong();
        long targetLastModified = p.readLong();

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(themePkgName, PackageManager.GET_META_DATA);
            Bundle themeConfig = appInfo.metaData;
            if (themeConfig == null ||
                    !themeConfig.containsKey(ThemeConfig.THEME_TARGET) ||
                    !themeConfig.containsKey(ThemeConfig.THEME_ENTRY) ||
                    !themeConfig.containsKey(ThemeConfig.THEME_SDK_MIN) ||
                    !themeConfig.containsKey(ThemeConfig.THEME_CONFIGURATOR)) {
                return null;
            }
            String target = themeConfig.getString(ThemeConfig.THEME_TARGET);
            String entry = themeConfig.getString(ThemeConfig.THEME_ENTRY);
            String configurator = themeConfig.getString(ThemeConfig.THEME_CONFIGURATOR);
            int sdkMin = themeConfig.getInt(ThemeConfig.THEME_SDK_MIN);
            int iconReplace = themeConfig.getInt(ThemeConfig.THEME_ICON_REPLACEMENT);
            int targetMinVersion = themeConfig.getInt(ThemeConfig.THEME_TARGET_VERSION_MIN);
            int targetMaxVersion = themeConfig.getInt(ThemeConfig.THEME_TARGET_VERSION_MAX);
            if (target == null ||
                    entry == null ||
                    sdkMin <= 0 ||
                    sdkMin > Configuration.WRAPPER_SDK_VERSION ||
                    targetMinVersion <= 0) {
                return null;
            }
            return new ThemeConfig(themePkgName, target, sdkMin, entry, configurator,
                    iconReplace, targetMinVersion, targetMaxVersion,
                    pkgLastModified, targetLastModified);
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Writes only the three values that createFromPersistentParcel reads first, in the same order.
     */
    public void writeToPersistentParcel(Parcel parcel, int flags) {
        parcel.writeString(theme);
        parcel.writeLong(lastModified);
        parcel.writeLong(targetLastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeString(theme);
        dest.writeString(target);
        dest.writeInt(minSDK);
        dest.writeString(clientEntry);
        dest.writeString(configEntry);
        dest.writeInt(iconReplace);
        dest.writeInt(targetMinVersion);
        dest.writeInt(targetMaxVersion);
        dest.writeLong(lastModified);
        dest.writeLong(targetLastModified);
    }
}
