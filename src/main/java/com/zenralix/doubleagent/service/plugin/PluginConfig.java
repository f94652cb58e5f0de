/*
 * Holds a plugin's package name, entry class, controller class and minimum SDK, taken either from
 * the package's meta-data or from a Parcel. writeToParcel and the Parcel constructor use the same
 * field order and must stay in step. createFromMetadata returns null unless all three keys exist,
 * both strings are non-null and minSDK is positive. Any exception, such as the package not being
 * found, also yields null.
 */
package com.zenralix.doubleagent.service.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PluginConfig implements Parcelable {
    public static final String PLUGIN_ENTRY = "md_plugin_entry";
    public static final String PLUGIN_CONTROLLER = "md_plugin_controller";
    public static final String PLUGIN_SDK_MIN = "md_plugin_sdk_min";

    public String plugin;
    public String entry;
    public String controller;
    public int minSDK;

    private PluginConfig(String plugin, String entry, String controller, int minSDK) {
        this.plugin = plugin;
        this.entry = entry;
        this.controller = controller;
        this.minSDK = minSDK;
    }

    protected PluginConfig(Parcel in) {
        plugin = in.readString();
        entry = in.readString();
        controller = in.readString();
        minSDK = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plugin);
        dest.writeString(entry);
        dest.writeString(controller);
        dest.writeInt(minSDK);
    }

    public static final Creator<PluginConfig> CREATOR = new Creator<PluginConfig>() {
        @Override
        public final PluginConfig createFromParcel(Parcel in) {
            return new PluginConfig(in);
        }

        @Override
        public final PluginConfig[] newArray(int size) {
            return new PluginConfig[size];
        }
    };

    public static PluginConfig createFromMetadata(PackageManager pm, String plugin) {
        PluginConfig pluginConfig = null;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(plugin, PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null
                && metaData.containsKey(PLUGIN_ENTRY)
                && metaData.containsKey(PLUGIN_CONTROLLER)
                && metaData.containsKey(PLUGIN_SDK_MIN)) {
                String controller = metaData.getString(PLUGIN_CONTROLLER);
                String entry = metaData.getString(PLUGIN_ENTRY);
                // Bundle.getInt returns 0 when the value is missing or not stored as an int, so
                // such a value fails the positive check below.
                int minSDK = metaData.getInt(PLUGIN_SDK_MIN);
                if (controller != null && entry != null && minSDK > 0) {
                    pluginConfig = new PluginConfig(plugin, entry, controller, minSDK);
                }
            }
        } catch (Exception e) {
        }
        return pluginConfig;
    }
}
