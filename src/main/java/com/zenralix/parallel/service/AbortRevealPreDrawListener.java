/*
 * Runs on the panel's next pre-draw pass. It shrinks the reveal circle from its current radius to
 * zero, centred on the bottom corner the swipe came from, then hands off to the end callback that
 * hides the window.
 */
package com.zenralix.parallel.service;

import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.RevealAnimatorFactory;

final class AbortRevealPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final PanelFloatWindow floatWindow;

    AbortRevealPreDrawListener(PanelFloatWindow owner) {
        floatWindow = owner;
    }

    @Override
    public boolean onPreDraw() {
        // Removing itself first makes this listener one-shot; if it stayed registered, every later
        // frame would start another animation.
        floatWindow.mPanelView.getViewTreeObserver().removeOnPreDrawListener(this);
        RevealAnimator revealAnimator = RevealAnimatorFactory.createRevealAnimator(
                floatWindow.mPanelView,
                floatWindow.fromRight ? floatWindow.panelWidth : 0, floatWindow.panelHeight,
                floatWindow.currentRadius, 0);
        // The duration is half the radius in milliseconds, clamped to 50..300. For example, radius
        // 400 gives 200 ms, radius 80 gives 50 ms, and radius 1000 gives 300 ms.
        revealAnimator.setDuration(Math.max(Math.min(
                (int) (floatWindow.currentRadius / 2), 300), 50));
        revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        revealAnimator.setCallback(new AbortRevealEndCallback(this));
        revealAnimator.start();
        return true;
    }
}
