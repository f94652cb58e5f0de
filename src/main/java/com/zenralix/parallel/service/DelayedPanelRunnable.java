package com.zenralix.parallel.service;

import android.view.View;

/**
 * Shows the loading indicator when the home screen has not reported its start 600 ms after the
 * reveal completed.
 */
final class DelayedPanelRunnable implements Runnable {
    private final CompleteRevealEndCallback owner;

    DelayedPanelRunnable(CompleteRevealEndCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PanelFloatWindow window = owner.owner.floatWindow;
        if (window.isShowing()) {
            window.layoutLoading.setVisibility(View.VISIBLE);
        }
    }
}
