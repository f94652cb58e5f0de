package com.zenralix.parallel.widgets.explosion;

import android.content.res.Resources;

/**
 * Sizes of the explosion effect, from dp by the screen's density.
 */
public final class ExplosionUtils {

    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    private ExplosionUtils() {
    }

    public static float dpToPx(int dp) {
        return dp * DENSITY;
    }

    public static int dp2px(int dp) {
        return Math.round(dpToPx(dp));
    }
}
