package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The app part of a request to the app's servers: which build of this app asks.
 */
public class AppInfo {
    @JSONField(name = "channel")
    public String channel;
    @JSONField(name = "installerPackageName")
    public String installerPackageName;
    @JSONField(name = "packageName")
    public String packageName;
    @JSONField(name = "signatureMd5")
    public String signatureMd5;
    @JSONField(name = "versionCode")
    public int versionCode;
    @JSONField(name = "versionName")
    public String versionName;
}
