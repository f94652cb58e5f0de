package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The device part of a request to the app's servers (help pages, browser sites, updates).
 */
public class DeviceInfo2 {
    @JSONField(name = "language")
    public String language;
}
