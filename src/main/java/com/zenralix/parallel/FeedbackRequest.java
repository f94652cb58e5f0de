package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.model.AdClientInfo;

/**
 * A feedback report: what the user wrote (or "auto_report" for a crash), how to reach them, the
 * cloned package it is about and its zipped logs in Base64.
 */
public class FeedbackRequest {
    @JSONField(name = "clientInfo")
    public AdClientInfo clientInfo;
    @JSONField(name = "source")
    public String source;
    @JSONField(name = "packageName")
    public String packageName;
    @JSONField(name = "content")
    public String content;
    @JSONField(name = "contact")
    public String contact;
    @JSONField(name = "log")
    public String log;
}
