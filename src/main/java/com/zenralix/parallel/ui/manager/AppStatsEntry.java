/*
 * Extends the app row with a map of size values keyed by integer.
 */
package com.zenralix.parallel.ui.manager;

import java.util.Map;

public final class AppStatsEntry extends AppEntry {
    public Map<Integer, Long> sizeStats;
}
