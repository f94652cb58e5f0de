package com.zenralix.parallel.ui.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenralix.parallel.utility.ConfigPreferences;

/**
 * The first-run path: the intro tour once (state 0 to 2), then the "tap an app" tips until a
 * clone is launched (state 2 to 3); and when to ask for a rating: from the fifth home screen
 * launch, after three clone launches, with no clone crash since, and once only.
 */
public final class TourManager {
    static final int STATE_NEW = 0;
    static final int STATE_TIPS = 2;
    static final int STATE_DONE = 3;
    private static final String KEY_STATE = "tour_state";
    private static final String KEY_HOME_LAUNCHES = "tour_home_launch_count";
    private static final String KEY_CLONE_LAUNCHES = "tour_clone_launch_count";
    private static final String KEY_CRASHED = "tour_clone_crashed";
    private static final String KEY_RATING_SHOWN = "tour_rating_shown";
    private static TourManager instance;
    private int state;

    private TourManager() {
        prepare();
    }

    public static synchronized TourManager getInstance() {
        if (instance == null) {
            instance = new TourManager();
        }
        return instance;
    }

    public static TourManager getInstance(Context context) {
        return getInstance();
    }

    public static TourManager get(Context context) {
        return getInstance();
    }

    /**
     * Opens the intro tour; from then on the home screen shows the tips.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, NewGuideTourActivity.class));
        getInstance().setState(STATE_TIPS);
    }

    /**
     * Reads the stored state again (another process may have moved it on). A tour that the launcher
     * already showed (has_show_guide_page) leaves the tips to show.
     */
    public void prepare() {
        state = ConfigPreferences.getInstance().getInt(KEY_STATE,
                ConfigPreferences.getInstance().getBooleanWithDefault("has_show_guide_page") ? STATE_TIPS : STATE_NEW);
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        ConfigPreferences.getInstance().putInt2(KEY_STATE, newState);
    }

    public boolean shouldShow() {
        return state == STATE_NEW;
    }

    public void recordLaunch() {
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        prefs.putInt2(KEY_HOME_LAUNCHES, prefs.getInt(KEY_HOME_LAUNCHES, 0) + 1);
    }

    public void onPackageLaunched(String packageName) {
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        prefs.putInt2(KEY_CLONE_LAUNCHES, prefs.getInt(KEY_CLONE_LAUNCHES, 0) + 1);
        prepare();
        if (state == STATE_TIPS) {
            setState(STATE_DONE);
        }
    }

    public void onAppCrashed(String packageName) {
        ConfigPreferences.getInstance().putBoolean2(KEY_CRASHED, true);
    }

    /**
     * True once, when the rating request is due; it is then marked as shown.
     */
    public boolean shouldShowRating() {
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        if (prefs.getBoolean(KEY_RATING_SHOWN, false) || prefs.getBoolean(KEY_CRASHED, false)
                || prefs.getInt(KEY_HOME_LAUNCHES, 0) < 5 || prefs.getInt(KEY_CLONE_LAUNCHES, 0) < 3) {
            return false;
        }
        prefs.putBoolean2(KEY_RATING_SHOWN, true);
        return true;
    }
}
