/*
 * Holds one tracker and returns it in a list when the mask has bit 4 set, for example mask 4 or 6;
 * mask 3 gives an empty list.
 */
package com.zenralix.parallel;

import java.util.ArrayList;
import java.util.List;

public final class TrackerGroup {
    private AnalyticsBase tracker;

    final List<AnalyticsBase> getTrackersFor(int mask) {
        List<AnalyticsBase> list = new ArrayList();
        if ((mask & 4) != 0) {
            list.add(this.tracker);
        }
        return list;
    }

    public final void setTracker(AnalyticsBase tracker) {
        this.tracker = tracker;
    }
}
