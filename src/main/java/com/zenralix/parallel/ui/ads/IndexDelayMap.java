/*
 * Start delays in milliseconds per slice index. Grid cell row r, column c (index 1 + 3r + c) waits
 * 50 × (r + c), giving a diagonal wave.
 */
package com.zenralix.parallel.ui.ads;

import android.support.v4.util.ArrayMap;

final class IndexDelayMap extends ArrayMap<Integer, Integer> {
    IndexDelayMap() {
        put(0, 0);
        put(1, 0);
        put(2, 50);
        put(4, 50);
        put(3, 100);
        put(5, 100);
        put(7, 100);
        put(6, 150);
        put(8, 150);
        put(9, 200);
        put(10, 250);
    }
}
