package com.zenralix.parallel.widgets.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

/**
 * A horizontal, indeterminate progress bar whose motion follows a given curve.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }

    public void setSmoothProgressDrawableInterpolator(Interpolator interpolator) {
        setInterpolator(interpolator);
    }
}
