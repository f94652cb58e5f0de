package com.zenralix.parallel.service;

/**
 * The splash panel stays at most 3 s; then the window goes even if no start was reported.
 */
final class DelayedSplashRunnable implements Runnable {
    private final CompleteRevealEndCallback owner;

    DelayedSplashRunnable(CompleteRevealEndCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PanelFloatWindow window = owner.owner.floatWindow;
        if (window.isShowing()) {
            window.hide();
        }
    }
}
