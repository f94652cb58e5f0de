package com.zenralix.parallel;

import android.support.v4.view.animation.FastOutSlowInInterpolator;

/**
 * The material fast-out-slow-in curve.
 */
public class FastOutSlowInEasing extends FastOutSlowInInterpolator {
}
