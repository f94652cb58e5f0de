package com.zenralix.parallel.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * A zero-width overlay as tall as the space the current window leaves free: when a soft keyboard
 * takes the bottom of the screen it shrinks, and the swipe zones, which sit at the bottom, hide
 * until the keyboard goes.
 */
final class KeyboardMonitorView extends OverlayView {
    private boolean keyboardShown;

    KeyboardMonitorView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean shown = h < getResources().getDisplayMetrics().heightPixels * 3 / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (shown) {
                SwipeZoneManager.getInstance(getContext()).disableAllZones();
            } else {
                SwipeZoneManager.getInstance(getContext()).applyZoneSettings();
            }
        }
    }

    public void show() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = 0;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        attach(params);
    }
}
