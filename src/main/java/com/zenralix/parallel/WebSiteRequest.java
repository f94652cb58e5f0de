package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Asks the server for the sites the browser offers on its start page.
 */
public class WebSiteRequest {
    @JSONField(name = "appInfo")
    public AppInfo appInfo;
    @JSONField(name = "deviceInfo")
    public DeviceInfo2 deviceInfo;
}
