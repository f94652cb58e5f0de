/*
 * Client-side entry point for analytics that sends every call through the TrackerProxyService
 * Binder interface. In the process where DAApp.isMdServerProcess() is true, the constructor
 * creates the TrackerService itself and publishes its binder in BinderRegistry under
 * "TrackerService". Other processes look up that binder lazily in getService. Each call catches
 * any Throwable and only prints it, so a missing or dead service never reaches the caller. Most
 * calls are skipped entirely under variant 1.
 */
package com.zenralix.parallel;

import android.content.Context;

import com.zenralix.parallel.ipc.BinderRegistry;
import com.zenralix.parallel.sdkui.AppHelper;

import java.util.Map;

public final class TrackerClient {
    private static TrackerClient instance;
    private Context context;
    private TrackerProxyService service;

    private TrackerClient(Context context) {
        this.context = context;
        if (DAApp.isMdServerProcess()) {
            TrackerService trackerService = TrackerService.getInstance(this.context);
            BinderRegistry.getInstance().publishBinder("TrackerService", trackerService.asBinder());
            this.service = trackerService;
        }
    }

    public static synchronized TrackerClient getInstance(Context context) {
        TrackerClient trackerClient;
        synchronized (TrackerClient.class) {
            if (instance == null) {
                instance = new TrackerClient(context);
            }
            trackerClient = instance;
        }
        return trackerClient;
    }

    private TrackerProxyService getService() {
        if (this.service == null) {
            // If the server process has not yet published the binder, asInterface receives null
            // and returns null. The caller's call then fails inside its own catch, and service
            // stays null, so the lookup is tried again on the next call.
            this.service = TrackerProxyService.Stub.asInterface(BinderRegistry.getInstance().getBinder("TrackerService"));
        }
        return this.service;
    }

    public final void trackEvent(String event) {
        if (!AppHelper.isVariant1()) {
            try {
                getService().trackEvent(event);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final void trackEventWithParams(String event, Map<String, String> params) {
        if (!AppHelper.isVariant1()) {
            try {
                getService().trackEventWithParams(event, params);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the event methods, global parameters and session start and stop are forwarded whether
     * or not variant 1 holds.
     */
    public final void setGlobalParams(Map<String, String> params) {
        try {
            getService().setGlobalParams(params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void onSessionStart() {
        try {
            getService().onSessionStart();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void onSessionStop() {
        try {
            getService().onSessionStop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void trackScreen(String screenName) {
        if (!AppHelper.isVariant1()) {
            try {
                getService().trackScreen(screenName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final void trackTimedEvent(String event, Map<String, String> params) {
        if (!AppHelper.isVariant1()) {
            try {
                getService().trackTimedEvent(event, params);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final void setLogLevel(int logLevel) {
        if (!AppHelper.isVariant1()) {
            try {
                getService().setLogLevel(logLevel);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final String getTrackerId() {
        // Variant 1 yields null while a failed remote call yields an empty string, so callers can
        // tell the two cases apart.
        if (AppHelper.isVariant1()) {
            return null;
        }
        String str = "";
        try {
            return getService().getTrackerId();
        } catch (Throwable e) {
            e.printStackTrace();
            return str;
        }
    }
}
