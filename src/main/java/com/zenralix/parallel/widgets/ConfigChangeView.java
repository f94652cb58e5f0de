package com.zenralix.parallel.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame layout that passes configuration changes (such as a rotation) on to a callback; the
 * root of a floating window, which has no activity to hear them.
 */
public class ConfigChangeView extends FrameLayout {

    public interface OnConfigChangedCallback {
        void onConfigChanged(Configuration newConfig);
    }

    private OnConfigChangedCallback onConfigChangedCallback;

    public ConfigChangeView(Context context) {
        super(context);
    }

    public ConfigChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfigChangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnConfigChangedCallback(OnConfigChangedCallback callback) {
        onConfigChangedCallback = callback;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onConfigChangedCallback != null) {
            onConfigChangedCallback.onConfigChanged(newConfig);
        }
    }
}
