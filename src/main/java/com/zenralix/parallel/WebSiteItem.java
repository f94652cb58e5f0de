package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One site of the browser's start page.
 */
public class WebSiteItem {
    @JSONField(name = "iconResId")
    public int iconResId;
    @JSONField(name = "title")
    public String title;
    @JSONField(name = "url")
    public String url;
}
