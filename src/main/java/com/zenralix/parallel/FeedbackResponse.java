package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * status 1 when the server took the feedback report.
 */
public class FeedbackResponse {
    @JSONField(name = "status")
    public int status;
}
