/*
 * Reveals the home fragment's floating action button with a scale-up animation and then wires its
 * handlers. The button is made visible first, and the animation waits for layout so that its
 * measured width and height are known when the pivot is set. The fragment's click and long-click
 * listeners are attached after the animation starts, and then the fragment is told the reveal
 * happened.
 */
package com.zenralix.parallel;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ReboundInterpolator;

final class FabRevealRunnable implements Runnable {
    private final HomeFragment home;

    FabRevealRunnable(final HomeFragment homeFragment) {
        home = homeFragment;
    }

    @Override
    public final void run() {
        home.fab.setVisibility(View.VISIBLE);
        ViewUtils.runOnLayout(this.home.fab, new Runnable() {
            @Override
            public final void run() {
                // The pivot is the centre, so a 56-pixel-wide button pivots at x = 28 and grows
                // outward from its middle instead of from the top-left corner.
                FabRevealRunnable.this.home.fab.setPivotX(FabRevealRunnable.this.home.fab.getWidth() / 2);
                FabRevealRunnable.this.home.fab.setPivotY(FabRevealRunnable.this.home.fab.getHeight() / 2);
                PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1);
                PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(FabRevealRunnable.this.home.fab, scaleXHolder, scaleYHolder);
                animator.setInterpolator(ReboundInterpolator.create());
                animator.setDuration(300);
                animator.start();
                // Because the listeners are attached inside the layout callback, the button does
                // not respond to taps until its reveal has begun.
                FabRevealRunnable.this.home.fab.setOnClickListener(FabRevealRunnable.this.home);
                FabRevealRunnable.this.home.fab.setOnLongClickListener(FabRevealRunnable.this.home);
                HomeFragment.onFabRevealed(FabRevealRunnable.this.home);
            }
        });
    }

}
