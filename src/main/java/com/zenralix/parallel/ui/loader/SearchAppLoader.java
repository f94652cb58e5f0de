package com.zenralix.parallel.ui.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.JsonRequestBase;
import com.zenralix.parallel.model.JSONConstants;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.EscapeProguard;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Asks the app server ("searchApps") for the apps matching a keyword. The answer carries the page
 * of apps and its page and tracking ids; a failed request is given back with its VolleyError.
 */
public final class SearchAppLoader extends AbstractResultLoader {
    private String keyword;

    public SearchAppLoader(Context context, String keyword) {
        super(context);
        this.keyword = keyword;
    }

    public final void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public final Object loadInBackground() {
        SearchAppResponse response = new SearchAppResponse();
        try {
            JSONObject body = new JSONObject();
            body.put("keyword", this.keyword);
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonRequestBase request = new JsonRequestBase(ConfigStore.getServerUrl(getContext(), "searchApps"),
                    body.toJSONString(), future, future, (byte) 0);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            request.setTag(this);
            future.setRequest(request);
            AppConfigLoader.getRequestQueue().add(request);
            JSONObject result = future.get(10, TimeUnit.SECONDS);
            if (result != null) {
                response = JSON.parseObject(result.toJSONString(), SearchAppResponse.class);
            }
        } catch (ExecutionException e) {
            response.volleyError = e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : new VolleyError(e.getCause());
        } catch (Exception e) {
            response.volleyError = new VolleyError(e);
        }
        return response;
    }

    /**
     * One app of the answer. type is set on the phone: 0 not installed, 1 installed, 2 plugin.
     */
    public static class AppInfo implements JSONConstants, EscapeProguard {
        public String appId;
        public String appName;
        public String appType;
        public String clickUrl;
        public String iconUrl;
        public String payout;
        public String pkgName;
        public float rating;
        public String rowId;
        @JSONField(serialize = false, deserialize = false)
        public int type;
        @JSONField(serialize = false, deserialize = false)
        public String versionName;
        @JSONField(serialize = false, deserialize = false)
        public Drawable icon;
    }

    public static class SearchAppResponse implements JSONConstants, EscapeProguard {
        public List<AppInfo> page;
        public int pageId;
        public String tid;
        @JSONField(serialize = false, deserialize = false)
        public VolleyError volleyError;
    }
}
