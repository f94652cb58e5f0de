package com.zenralix.parallel.utility;

/**
 * Marker for classes whose members are read by name (JSON models, key constants), so a shrinker
 * must keep their names.
 */
public interface EscapeProguard
{
}
