/*
 * A Parcelable wrapper around the plugin-side ThemeConfig. It is parceled entirely through the
 * inner type's writeToParcel and CREATOR, so the wire layout is the inner object's own. wrap
 * converts one config and wrapArray converts an array; both return null for null input.
 */
package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ThemeConfig implements Parcelable {

    public static final Parcelable.Creator<ThemeConfig> CREATOR = new Parcelable.Creator<ThemeConfig>() {
        @Override
        public ThemeConfig createFromParcel(Parcel source) {
            return new ThemeConfig(source);
        }

        @Override
        public ThemeConfig[] newArray(int size) {
            return new ThemeConfig[size];
        }
    };
    private com.zenralix.doubleagent.service.plugin.ThemeConfig config;

    private ThemeConfig(com.zenralix.doubleagent.service.plugin.ThemeConfig config) {
        this.config = config;
    }

    protected ThemeConfig(Parcel in) {
        // Reading uses the inner CREATOR, to match writeToParcel, which writes only the inner
        // config.
        this.config = com.zenralix.doubleagent.service.plugin.ThemeConfig.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        config.writeToParcel(dest, flags);
    }

    public static ThemeConfig wrap(com.zenralix.doubleagent.service.plugin.ThemeConfig config) {
        return config == null ? null : new ThemeConfig(config);
    }

    public static ThemeConfig[] wrapArray(com.zenralix.doubleagent.service.plugin.ThemeConfig[] config) {
        if (config == null)
            return null;

        // The result has one wrapper per input element, in the same order. For example, three
        // configs give three wrappers, and a zero-length array gives a zero-length result.
        ThemeConfig[] r = new ThemeConfig[config.length];
        for (int i = 0; i < config.length; i++)
            r[i] = new ThemeConfig(config[i]);
        return r;
    }
}
