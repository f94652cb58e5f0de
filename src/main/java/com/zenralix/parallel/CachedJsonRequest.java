/*
 * A Volley POST request with JSON responses whose results are cached under a key made from the URL
 * and the body's hash, with fixed expiry times. Response bytes are decoded by AppConfigLoader and
 * parsed with fastjson. The cache entry keeps the still-encoded bytes, so a cache hit goes through
 * the same decoding.
 */
package com.zenralix.parallel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public final class CachedJsonRequest extends JsonRequestBase {
    private String requestBody;
    private long softTtl;
    private long ttl;

    public CachedJsonRequest(String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, requestBody, listener, errorListener, (byte) 0);
        // Times are in milliseconds. The entry goes stale (soft TTL) after 3 minutes and
        // hard-expires after 5.
        this.ttl = 300000;
        this.softTtl = 180000;
        this.requestBody = requestBody;
    }

    public final String getCacheKey() {
        // The body's decimal hash code is appended to the URL, so the same URL with different
        // bodies gets separate cache entries. requestBody must be non-null here.
        return getUrl() + this.requestBody.hashCode();
    }

    protected final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            Response success;
            byte[] compressData = AppConfigLoader.decode(response.data);
            JSONObject jsonObject = JSON.parseObject(new String(compressData, HttpHeaderParser.parseCharset(response.headers)));
            Cache.Entry entry = new Cache.Entry();
            // The raw bytes are stored, not the decoded text, because Volley feeds cached data
            // back through parseNetworkResponse.
            entry.data = response.data;
            entry.serverDate = System.currentTimeMillis();
            // Both expiry fields are absolute timestamps. For example, now + 300000 means the
            // entry expires five minutes after it was parsed.
            entry.ttl = System.currentTimeMillis() + this.ttl;
            entry.softTtl = System.currentTimeMillis() + this.softTtl;
            success = Response.success(jsonObject, entry);
            return success;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e2) {
            return Response.error(new ParseError(e2));
        }
    }
}
