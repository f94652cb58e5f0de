package com.zenralix.parallel;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The deferred deep link of this install: the link the user followed before installing, which the
 * server's "deeplink" service gives back as JSON (targetUri, url, source, campaign, content).
 */
public final class DeepLinkData {
    private final Uri targetUri;
    private final String url;
    private final String source;
    private final String campaign;
    private final String content;

    public abstract static class FetchCallback {
        /**
         * link is null when the server knows none or could not be asked.
         */
        public abstract void onFetched(DeepLinkData link);
    }

    DeepLinkData(JSONObject json) {
        String target = json.getString("targetUri");
        this.targetUri = target == null ? null : Uri.parse(target);
        this.url = json.getString("url");
        this.source = json.getString("source");
        this.campaign = json.getString("campaign");
        this.content = json.getString("content");
    }

    /**
     * Asks the server; the callback runs on the main thread.
     */
    public static void fetch(Context context, final FetchCallback callback) {
        AppConfigLoader.init(context);
        AppConfigLoader.getRequestQueue().add(new JsonRequestBase(ConfigStore.getUrl(context, "deeplink"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onFetched(response == null || response.getString("targetUri") == null ? null : new DeepLinkData(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFetched(null);
            }
        }));
    }

    public Uri getTargetUri() {
        return this.targetUri;
    }

    public String getUrl() {
        return this.url;
    }

    public String getSource() {
        return this.source;
    }

    public String getCampaign() {
        return this.campaign;
    }

    public String getContent() {
        return this.content;
    }
}
