package com.zenralix.parallel;

import android.content.Context;

import java.util.Map;

/**
 * A place analytics events go to (see TrackerDispatcher).
 */
public abstract class AnalyticsBase {
    protected final Context context;

    protected AnalyticsBase(Context context) {
        this.context = context;
    }

    public abstract void trackEvent(String event);

    public abstract void trackEventWithParams(String event, Map<String, String> params);

    public abstract void trackTimedEvent(String event, Map<String, String> params);

    public abstract void setGlobalParams(Map<String, String> params);
}
