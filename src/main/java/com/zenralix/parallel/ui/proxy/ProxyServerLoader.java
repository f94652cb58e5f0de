/*
 * Fetches proxy server details for a Loader on a background thread and returns them as a
 * ProxyResult. It posts a JSON body to the URL stored under the "getproxy" config key, then blocks
 * up to five seconds for the reply and maps it onto ProxyResult. With no network, an empty URL or
 * any exception, it returns the default result, whose status is -1. A successful round trip is
 * padded so the whole load takes at least 1.4 seconds.
 */
package com.zenralix.parallel.ui.proxy;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.JsonRequestBase;
import com.zenralix.parallel.model.JSONConstants;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.AccountHelper;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.EscapeProguard;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class ProxyServerLoader extends AbstractResultLoader {
    @Override
    public final Object loadInBackground() {
        return fetchProxy(DAApp.getInstance());
    }

    public ProxyServerLoader(final Context context) {
        super(context);
    }

    /**
     * Every path returns a non-null ProxyResult, so callers can check status instead of testing
     * for null.
     */
    private ProxyResult fetchProxy(final Context applicationContext) {
        long now = System.currentTimeMillis();
        ProxyResult mProxyResult = new ProxyResult();
        try {
            if (!DisplayUtils.isNetworkAvailable(applicationContext)) {
                return mProxyResult;
            }
            String url = ConfigStore.getConfigValue(applicationContext, "getproxy");
            if (url.isEmpty()) {
                return mProxyResult;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("googleAccount", AccountHelper.getInstance().getGoogleAccountName());
            params.put("packageName", "com.vapp.aide.intl");
            params.put("productId", "sub_week_test");
            params.put("purchaseToken", "");
            params.put("zzCountry4Test", "IR");
            params.put("clientInfo", AdManager.AdPolicy.buildClientInfo(applicationContext));
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // The future serves as both the success and error listener, so an error response makes
            // future.get throw and the catch returns the default result.
            JsonRequestBase jsonRequestBase = new JsonRequestBase(url, JSONObject.toJSONString(params), future, future, (byte) 0);
            future.setRequest(jsonRequestBase);
            // Allows a 5000 ms socket timeout, one retry and a backoff multiplier of 1.0.
            jsonRequestBase.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            jsonRequestBase.setShouldCache(false);
            jsonRequestBase.setTag(this);
            AppConfigLoader.getRequestQueue().add(jsonRequestBase);
            // Blocks the loader thread. A TimeoutException after 5 seconds is caught like any
            // other failure.
            JSONObject result = future.get(5 , TimeUnit.SECONDS);
            if (result != null) {
                result.toJSONString();
                mProxyResult = JSON.parseObject(result.toJSONString(), ProxyResult.class);
            }
        } catch (Exception e) {
            return mProxyResult;
        }
        // Keep the loading state visible for at least 1.4 seconds.
        long cost = System.currentTimeMillis() - now;
        long waitIdeal = 1400L;
        // For example, a request taking 400 ms sleeps 1000 ms, and one taking 2000 ms does not
        // sleep.
        long needWait = waitIdeal - cost > 0 ? waitIdeal - cost : 0L;
        try {
            Thread.sleep(needWait);
        } catch (InterruptedException e) {
        }
        return mProxyResult;
    }

    /**
     * Fields are filled from the JSON keys named in the annotations. A status of -1 means no reply
     * was parsed.
     */
    public static class ProxyResult implements JSONConstants, EscapeProguard {
        @JSONField(name = "status")
        public int status = -1;
        @JSONField(name = "server")
        public String server;
        @JSONField(name = "port")
        public int port;
        @JSONField(name = "password")
        public String password;

        public ProxyResult() {
        }

        @Override
        public String toString() {
            return "ProxyResult{" +
                    "status=" + status +
                    ", server='" + server + '\'' +
                    ", port=" + port +
                    ", password='" + password + '\'' +
                    '}';
        }
    }

}
