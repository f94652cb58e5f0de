/*
 * Waits for the panel's next pre-draw pass, then grows the reveal circle from the radius the swipe
 * reached out to the screen diagonal, so the panel covers the whole display. It then chains to the
 * callback that launches the activity.
 */
package com.zenralix.parallel.service;

import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.RevealAnimatorFactory;

final class CompleteRevealPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final PanelFloatWindow floatWindow;

    CompleteRevealPreDrawListener(PanelFloatWindow owner) {
        floatWindow = owner;
    }

    @Override
    public boolean onPreDraw() {
        // The listener is removed before animating, so later frames do not start the animation
        // again.
        floatWindow.mPanelView.getViewTreeObserver().removeOnPreDrawListener(this);
        // The diagonal is the smallest radius that covers the full panel from a corner; for
        // example, 1080x1920 gives about 2203.
        RevealAnimator revealAnimator = RevealAnimatorFactory.createRevealAnimator(floatWindow.mPanelView,
                floatWindow.fromRight ? floatWindow.panelWidth : 0, floatWindow.panelHeight,
                floatWindow.currentRadius, PanelFloatWindow.hypo(floatWindow.panelHeight, floatWindow.panelWidth));
        // A fixed 300 ms, unlike the abort path, whose duration scales with the radius.
        revealAnimator.setDuration(300);
        revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        revealAnimator.setCallback(new CompleteRevealEndCallback(this));
        revealAnimator.start();
        return true;
    }
}
