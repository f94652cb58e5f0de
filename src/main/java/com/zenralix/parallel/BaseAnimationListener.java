package com.zenralix.parallel;

import android.view.animation.Animation;

/**
 * View-animation listener with every callback empty; subclasses override the ones they need.
 */
public class BaseAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
