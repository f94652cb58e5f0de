package com.zenralix.parallel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.nio.charset.Charset;

/**
 * status 1 with the sites; the browser keeps the last one in a file, as the bytes toByteArray
 * gives (UTF-8 JSON).
 */
public class WebSiteResponse {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    @JSONField(name = "status")
    public int status;
    @JSONField(name = "sites")
    public WebSiteItem[] sites;

    public static WebSiteResponse parseFrom(byte[] data) throws ProtocolException {
        try {
            WebSiteResponse response = JSON.parseObject(new String(data, UTF_8), WebSiteResponse.class);
            if (response == null) {
                throw new ProtocolException(null);
            }
            return response;
        } catch (RuntimeException e) {
            throw new ProtocolException(e);
        }
    }

    public static byte[] toByteArray(WebSiteResponse response) {
        return JSON.toJSONString(response).getBytes(UTF_8);
    }
}
