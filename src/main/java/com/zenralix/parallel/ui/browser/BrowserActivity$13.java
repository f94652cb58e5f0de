package com.zenralix.parallel.ui.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Restores the view to full scale (1.0 on both axes) whether the animation ends or is cancelled,
 * so it never stays shrunk.
 */
final class BrowserActivity$13 extends AnimatorListenerAdapter {
    private View view;
    private float scale;

    BrowserActivity$13(View view) {
        this.view = view;
        this.scale = 1.0f;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        this.view.setScaleY(this.scale);
        this.view.setScaleX(this.scale);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        this.view.setScaleY(this.scale);
        this.view.setScaleX(this.scale);
    }
}
