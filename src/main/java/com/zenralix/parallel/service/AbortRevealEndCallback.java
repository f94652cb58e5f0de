/*
 * Hides the owning panel window once the shrinking reveal animation ends, which removes the
 * overlay after an aborted swipe.
 */
package com.zenralix.parallel.service;

import com.zenralix.parallel.RevealAnimator;

final class AbortRevealEndCallback extends RevealAnimator.AnimationCallback {
    private AbortRevealPreDrawListener owner;

    AbortRevealEndCallback(AbortRevealPreDrawListener owner) {
        this.owner = owner;
    }

    @Override
    public void onEnd() {
        owner.floatWindow.hide();
    }
}
