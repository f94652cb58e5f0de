/*
 * Runs after the expanding reveal finishes. It schedules delayed work on the panel and splash
 * views, clears the gesture-guide flag, and launches the splash or home activity through the
 * owning window.
 */
package com.zenralix.parallel.service;

import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.utility.ConfigPreferences;

final class CompleteRevealEndCallback extends RevealAnimator.AnimationCallback {
    final CompleteRevealPreDrawListener owner;

    CompleteRevealEndCallback(CompleteRevealPreDrawListener owner) {
        this.owner = owner;
    }

    @Override
    public void onEnd() {
        // The 600 ms delay means this runs after the activity launch below has already been
        // requested.
        owner.floatWindow.mPanelView.postDelayed(new DelayedPanelRunnable(this), 600);
        if (owner.floatWindow.mSplashView != null) {
            // This is posted only when a splash view was used for this swipe, so it is skipped
            // when the app grid was revealed.
            owner.floatWindow.mSplashView.postDelayed(new DelayedSplashRunnable(this), 3000);
        }
        ConfigPreferences.getInstance().putBoolean2("show_gesture_guide", false);
        owner.floatWindow.launchHomeActivity();
    }

}
