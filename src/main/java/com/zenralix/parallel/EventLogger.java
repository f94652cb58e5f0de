package com.zenralix.parallel;

import java.util.Map;

/**
 * Takes records (an event name with its fields) to be logged with the time they were made.
 */
public interface EventLogger {
    void trackTimedEvent(String event, Map<String, String> params);
}
