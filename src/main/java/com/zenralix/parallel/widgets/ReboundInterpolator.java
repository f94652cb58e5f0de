package com.zenralix.parallel.widgets;

import android.view.animation.Interpolator;

/**
 * A damped spring: the value overshoots the end, swings back and settles on it.
 */
public final class ReboundInterpolator implements Interpolator {

    private static final ReboundInterpolator INSTANCE = new ReboundInterpolator();

    public static Interpolator create() {
        return new ReboundInterpolator();
    }

    public static Interpolator getInstance() {
        return INSTANCE;
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        }
        return (float) (1 - Math.exp(-6 * input) * Math.cos(3 * Math.PI * input));
    }
}
