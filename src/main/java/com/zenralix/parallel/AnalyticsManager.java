package com.zenralix.parallel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's own analytics: events are queued in memory with the time they were made, the global
 * parameters and the user's properties, and sync (or flush) posts the queue to the server's
 * "analytics" service. The tracker id is a random id kept for the install.
 */
public final class AnalyticsManager extends AnalyticsBase {
    private static final String TAG = "AnalyticsManager";
    private static final int MAX_QUEUED = 500;
    private static AnalyticsManager instance;
    private final JSONArray queue = new JSONArray();
    private final Map<String, String> globalParams = new HashMap<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private int logLevel = Log.WARN;

    private AnalyticsManager(Context context) {
        super(context);
    }

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context.getApplicationContext());
        }
        return instance;
    }

    public final synchronized String getTrackerId() {
        SharedPreferences preferences = this.context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        String id = preferences.getString("tracker_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("tracker_id", id).apply();
        }
        return id;
    }

    public final synchronized void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public final synchronized void setUserProperties(Map<String, String> properties) {
        this.userProperties.putAll(properties);
    }

    @Override
    public final synchronized void setGlobalParams(Map<String, String> params) {
        this.globalParams.putAll(params);
    }

    @Override
    public final void trackEvent(String event) {
        trackEventWithParams(event, null);
    }

    @Override
    public final synchronized void trackEventWithParams(String event, Map<String, String> params) {
        if (Log.isLoggable(TAG, this.logLevel)) {
            Log.println(this.logLevel, TAG, event + " " + params);
        }
        if (this.queue.size() >= MAX_QUEUED) {
            this.queue.remove(0);
        }
        JSONObject record = new JSONObject();
        record.put("event", event);
        record.put("time", System.currentTimeMillis());
        record.put("params", params == null ? new HashMap<String, String>() : new HashMap<>(params));
        this.queue.add(record);
    }

    @Override
    public final void trackTimedEvent(String event, Map<String, String> params) {
        trackEventWithParams(event, params);
    }

    /**
     * Posts the queued events; they leave the queue once the server has them, and go back in
     * front when it could not be reached.
     */
    public final void sync() {
        final JSONArray events;
        JSONObject body = new JSONObject();
        synchronized (this) {
            if (this.queue.isEmpty()) {
                return;
            }
            events = new JSONArray(new ArrayList<>(this.queue));
            this.queue.clear();
            body.put("trackerId", getTrackerId());
            body.put("globalParams", new HashMap<>(this.globalParams));
            body.put("userProperties", new HashMap<>(this.userProperties));
        }
        body.put("events", events);
        AppConfigLoader.init(this.context);
        AppConfigLoader.getRequestQueue().add(new JsonRequestBase(ConfigStore.getUrl(this.context, "analytics"), JSON.toJSONString(body), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (AnalyticsManager.this) {
                    AnalyticsManager.this.queue.addAll(0, events);
                    while (AnalyticsManager.this.queue.size() > MAX_QUEUED) {
                        AnalyticsManager.this.queue.remove(0);
                    }
                }
            }
        }));
    }

    public final void flush() {
        sync();
    }
}
