package com.zenralix.parallel.model;

/**
 * Marker for the models that go to and come from the servers as JSON (fastjson reads and writes
 * their fields by the names in their JSONField annotations).
 */
public interface JSONConstants {
}
