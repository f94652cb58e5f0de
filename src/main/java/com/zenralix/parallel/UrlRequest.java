package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.model.AdClientInfo;

/**
 * Asks the server for the URL of a help page.
 */
public class UrlRequest {
    @JSONField(name = "clientInfo")
    public AdClientInfo clientInfo;
    @JSONField(name = "deviceInfo")
    public DeviceInfo2 deviceInfo;
}
