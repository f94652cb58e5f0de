package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Asks the server whether a newer version of the app is out.
 */
public class UpdateRequest {
    @JSONField(name = "appInfo")
    public AppInfo appInfo;
    @JSONField(name = "deviceInfo")
    public DeviceInfo2 deviceInfo;
}
