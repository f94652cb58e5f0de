package com.zenralix.parallel;

import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Curve of the sections of an indeterminate progress bar: they speed up, then slow down as they
 * leave.
 */
public final class ProgressInterpolator extends AccelerateDecelerateInterpolator {
}
