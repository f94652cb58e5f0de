/*
 * Sends analytics calls on to the trackers that TrackerGroup selects for trackerMask. init must
 * run first: it sets the mask to 4 and registers the AnalyticsManager instance as the group's only
 * tracker, and before that trackerGroup is null. The event and global-parameter methods skip null
 * entries, which appear when the group holds no tracker.
 */
package com.zenralix.parallel;

import android.content.Context;

import java.util.Map;

public class TrackerDispatcher implements EventLogger {
    private int trackerMask;
    private TrackerGroup trackerGroup;

    public final void init(Context context) {
        // 4 is the bit that TrackerGroup tests, so the registered tracker is always returned.
        this.trackerMask = 4;
        this.trackerGroup = new TrackerGroup();
        this.trackerGroup.setTracker(AnalyticsManager.getInstance(context));
    }

    public final void trackEvent(String event) {
        // A new list is built on each call, so a change to the group's tracker takes effect on the
        // next call.
        for (AnalyticsBase tracker : this.trackerGroup.getTrackersFor(this.trackerMask)) {
            if (tracker != null) {
                tracker.trackEvent(event);
            }
        }
    }

    public final void trackEventWithParams(String event, Map<String, String> map) {
        for (AnalyticsBase tracker : this.trackerGroup.getTrackersFor(this.trackerMask)) {
            if (tracker != null) {
                tracker.trackEventWithParams(event, map);
            }
        }
    }

    @Override
    public final void trackTimedEvent(String event, Map<String, String> params) {
        for (AnalyticsBase tracker : this.trackerGroup.getTrackersFor(this.trackerMask)) {
            if (tracker != null) {
                tracker.trackTimedEvent(event, params);
            }
        }
    }

    public final void onSessionStart() {
        for (AnalyticsBase tracker : this.trackerGroup.getTrackersFor(this.trackerMask)) {
        }
    }

    public final void onSessionStop() {
        for (AnalyticsBase tracker : this.trackerGroup.getTrackersFor(this.trackerMask)) {
        }
    }

    public final void setGlobalParams(Map<String, String> params) {
        for (AnalyticsBase tracker : this.trackerGroup.getTrackersFor(this.trackerMask)) {
            if (tracker != null) {
                tracker.setGlobalParams(params);
            }
        }
    }
}
