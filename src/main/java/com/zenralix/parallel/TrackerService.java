/*
 * Service-side implementation of TrackerProxyService, held as one lazily created instance per
 * process. Session, event and global-parameter calls go to a TrackerDispatcher, whose tracker
 * group holds AnalyticsManager. trackScreen instead sends the screen name as an AppsFlyer event.
 * Log level, tracker id, user properties and flush go straight to AnalyticsManager. Calls arriving
 * over Binder run on binder threads, so several may run at once.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import java.util.Map;

public class TrackerService extends TrackerProxyService.Stub {
    private static volatile TrackerService instance;
    private final TrackerDispatcher dispatcher;
    private Context context;

    private TrackerService() {
        this.dispatcher = new TrackerDispatcher();
    }

    /**
     * dispatcher.init must run here, before the instance is published, because the dispatcher's
     * methods need its tracker group.
     */
    private TrackerService(Context context) {
        this.dispatcher = new TrackerDispatcher();
        this.context = context.getApplicationContext();
        this.dispatcher.init(this.context);
    }

    /**
     * Double-checked locking on the volatile field creates the instance only once. Only the first
     * call's context is used, and later arguments are ignored.
     */
    public static TrackerService getInstance(Context context) {
        if (instance == null) {
            synchronized (TrackerService.class) {
                if (instance == null) {
                    instance = new TrackerService(context);
                }
            }
        }
        return instance;
    }

    private TrackerDispatcher getDispatcher() {
        TrackerDispatcher trackerDispatcher;
        synchronized (TrackerDispatcher.class) {
            trackerDispatcher = this.dispatcher;
        }
        return trackerDispatcher;
    }

    @Override
    public final void trackEvent(String event) throws RemoteException {
        getDispatcher().trackEvent(event);
    }

    @Override
    public final void trackEventWithParams(String event, Map params) throws RemoteException {
        getDispatcher().trackEventWithParams(event, params);
    }

    @Override
    public final void trackTimedEvent(String event, Map params) throws RemoteException {
        getDispatcher().trackTimedEvent(event, params);
    }

    @Override
    public final void onSessionStart() throws RemoteException {
        getDispatcher().onSessionStart();
    }

    @Override
    public final void onSessionStop() throws RemoteException {
        getDispatcher().onSessionStop();
    }

    @Override
    public final void setGlobalParams(Map globalParams) throws RemoteException {
        getDispatcher().setGlobalParams(globalParams);
    }

    @Override
    public final void trackScreen(String screenName) throws RemoteException {
        // Screen views are recorded as plain AppsFlyer events named after the screen.
        AppsFlyerTracker.getInstance(this.context).trackEvent(screenName);
    }

    @Override
    public final void setLogLevel(int logLevel) throws RemoteException {
        AnalyticsManager.getInstance(this.context).setLogLevel(logLevel);
    }

    @Override
    public final String getTrackerId() throws RemoteException {
        return AnalyticsManager.getInstance(this.context).getTrackerId();
    }

    @Override
    public final void setUserProperties(Map props) throws RemoteException {
        AnalyticsManager.getInstance(this.context).setUserProperties(props);
    }

    @Override
    public final void flush() throws RemoteException {
        AnalyticsManager.getInstance(this.context).flush();
    }
}
