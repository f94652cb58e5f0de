package com.zenralix.parallel;

import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.model.UpdateInfo;

/**
 * resultCode 1 with serverInfo when a version is offered.
 */
public class UpdateResponse {
    @JSONField(name = "resultCode")
    public int resultCode;
    @JSONField(name = "serverInfo")
    public UpdateInfo.ServerInfo serverInfo;
}
