/*
 * A Volley JSON request that passes both directions through AppConfigLoader. getBody encodes the
 * bytes JsonRequest produces from the body string. parseNetworkResponse decodes the response
 * bytes, builds a string in the charset from the Content-Type header, and parses it with fastjson.
 * Caching follows the server's HTTP cache headers unless a subclass overrides parsing.
 */
package com.zenralix.parallel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class JsonRequestBase extends JsonRequest<JSONObject> {
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    public byte[] getBody() {
        try {
            // super.getBody gives the body string's bytes in JsonRequest's charset; those bytes
            // are what gets encoded.
            return AppConfigLoader.encode(super.getBody());
        } catch (IOException e) {
            e.printStackTrace();
            // If encoding fails, an empty body is sent instead of failing the request.
            return new byte[0];
        }
    }

    public JsonRequestBase(String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, requestBody, listener, errorListener);
    }

    public JsonRequestBase(String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, byte b) {
        // The byte argument is never read and only selects this overload. Method 1 is Volley's
        // POST, while the other constructor leaves the choice to JsonRequest.
        super(1, url, requestBody, listener, errorListener);
    }

    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            Response success;
            byte[] compressData = AppConfigLoader.decode(response.data);
            // The charset comes from the response headers, with Volley's default used when none is
            // given.
            JSONObject jsonObject = JSON.parseObject(new String(compressData, HttpHeaderParser.parseCharset(response.headers)));
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            success = Response.success(jsonObject, cacheEntry);
            return success;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e2) {
            // A decode, charset or JSON failure becomes a ParseError for the error listener.
            return Response.error(new ParseError(e2));
        }
    }
}
