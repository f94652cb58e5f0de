package com.zenralix.parallel.ui.tour.cling;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which single-shot clings have been shown. A cling with no single-shot id (-1) shows
 * every time.
 */
class ShotStateStore {
    private static final long NOT_SINGLE_SHOT = -1;
    private final SharedPreferences preferences;
    long singleShotId = NOT_SINGLE_SHOT;

    ShotStateStore(Context context) {
        preferences = context.getSharedPreferences("cling_shots", Context.MODE_PRIVATE);
    }

    boolean hasShot() {
        return singleShotId != NOT_SINGLE_SHOT && preferences.getBoolean("has_shot_" + singleShotId, false);
    }

    /**
     * Called when the cling goes: records this single-shot cling as shown, so it is not shown
     * again.
     */
    void reset() {
        if (singleShotId != NOT_SINGLE_SHOT) {
            preferences.edit().putBoolean("has_shot_" + singleShotId, true).apply();
        }
    }
}
