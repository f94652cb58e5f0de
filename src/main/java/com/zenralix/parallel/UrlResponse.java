package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * status 1 with the page's url.
 */
public class UrlResponse {
    @JSONField(name = "status")
    public int status;
    @JSONField(name = "url")
    public String url;
}
