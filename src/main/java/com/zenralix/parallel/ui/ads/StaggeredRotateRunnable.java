/*
 * Calls onRotationStart, then starts one flip per slice view from startIndex inclusive to endIndex
 * exclusive. Each flip plays two 300 ms halves in sequence. The first half turns the slice edge-on
 * while accelerating, and a swap listener then shows the back slice. The second half turns it back
 * from the opposite side while decelerating. Header and footer flip around the X axis and grid
 * cells around the Y axis. Only the set on the last index reports onRotationEnd.
 */
package com.zenralix.parallel.ui.ads;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

final class StaggeredRotateRunnable implements Runnable {
    final CardRotateFragment fragment;
    private int startIndex;
    private int endIndex;

    /**
     * Each index serves as both an imageViews position and a delayMap key, so the range should
     * stay within 0 to 11.
     */
    StaggeredRotateRunnable(CardRotateFragment fragment, int startIndex, int endIndex) {
        this.fragment = fragment;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final void run() {
        if (fragment.callback != null)
            fragment.callback.onRotationStart();

        AnimatorSet animatorSet = null;
        for (int i = startIndex; i < endIndex; i++) {
            // delayMap holds keys 0 to 10 only, and the unboxing to int needs a present key.
            int delay = fragment.delayMap.get(i);
            // Index 0 occurs only outside rotation-only mode, when the header is animated.
            if (i == 0) {
                final ImageView imageView = fragment.imageViews.get(i);
                animatorSet = new AnimatorSet();
                animatorSet.setStartDelay(delay);
                // The first half ends at -90 degrees and the second starts at 90, so the slice
                // seems to keep turning one way while its image changes edge-on.
                ObjectAnimator objectAnimatorCardFrontLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_X, 0.0F, -90.0F).setDuration(300);
                objectAnimatorCardFrontLeft.setInterpolator(fragment.accelerateInterpolator);
                objectAnimatorCardFrontLeft.addListener(new TagSwapListenerX(imageView));
                ObjectAnimator objectAnimatorCardBackLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_X, 90.0F, 0.0F).setDuration(300);
                objectAnimatorCardBackLeft.setInterpolator(fragment.decelerateInterpolator);
                animatorSet.playSequentially(objectAnimatorCardFrontLeft, objectAnimatorCardBackLeft);
                animatorSet.addListener(new EndActionListenerX(null));
                animatorSet.start();
            } else if (i == (endIndex - 1)) {
                // In rotation-only mode the last index is grid cell 9, so it flips on Y like the
                // other cells.
                if (fragment.onlyRotation) {
                    final ImageView imageView = fragment.imageViews.get(i);
                    animatorSet = new AnimatorSet();
                    animatorSet.setStartDelay(delay);
                    // reverseRotation swaps the signs of both halves, so the cell turns the other
                    // way but still leaves at one edge and returns from the opposite one.
                    ObjectAnimator objectAnimatorCardFrontLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_Y, 0.0F, fragment.reverseRotation ? -90.0F : 90.0F).setDuration(300);
                    objectAnimatorCardFrontLeft.setInterpolator(fragment.accelerateInterpolator);
                    objectAnimatorCardFrontLeft.addListener(new TagSwapListenerY(imageView));
                    ObjectAnimator objectAnimatorCardBackLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_Y, fragment.reverseRotation ? 90.0F : -90.0F, 0.0F).setDuration(300);
                    objectAnimatorCardBackLeft.setInterpolator(fragment.decelerateInterpolator);
                    animatorSet.playSequentially(objectAnimatorCardFrontLeft, objectAnimatorCardBackLeft);
                    animatorSet.addListener(new EndActionListenerY(new RotationEndRunnable(this)));
                    animatorSet.start();
                } else {

                    // Outside rotation-only mode the last index is the footer, which flips on X
                    // like the header.
                    final ImageView imageView = fragment.imageViews.get(i);
                    animatorSet = new AnimatorSet();
                    animatorSet.setStartDelay(delay);
                    ObjectAnimator objectAnimatorCardFrontLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_X, 0.0F, -90.0F).setDuration(300);
                    objectAnimatorCardFrontLeft.setInterpolator(fragment.accelerateInterpolator);
                    objectAnimatorCardFrontLeft.addListener(new TagSwapListenerX(imageView));
                    ObjectAnimator objectAnimatorCardBackLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_X, 90.0F, 0.0F).setDuration(300);
                    objectAnimatorCardBackLeft.setInterpolator(fragment.decelerateInterpolator);
                    animatorSet.playSequentially(objectAnimatorCardFrontLeft, objectAnimatorCardBackLeft);
                    animatorSet.addListener(new EndActionListenerX(new RotationEndRunnableAlt(this)));
                    animatorSet.start();

                }
            } else {
                // Every middle index lands here, which outside rotation-only mode includes cell 9.
                final ImageView imageView = fragment.imageViews.get(i);
                animatorSet = new AnimatorSet();
                animatorSet.setStartDelay(delay);
                ObjectAnimator objectAnimatorCardFrontLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_Y, 0.0F, fragment.reverseRotation ? -90.0F : 90.0F).setDuration(300);
                objectAnimatorCardFrontLeft.setInterpolator(fragment.accelerateInterpolator);
                objectAnimatorCardFrontLeft.addListener(new TagSwapListenerY(imageView));
                ObjectAnimator objectAnimatorCardBackLeft = ObjectAnimator.ofFloat(imageView, View.ROTATION_Y, fragment.reverseRotation ? 90.0F : -90.0F, 0.0F).setDuration(300);
                objectAnimatorCardBackLeft.setInterpolator(fragment.decelerateInterpolator);
                animatorSet.playSequentially(objectAnimatorCardFrontLeft, objectAnimatorCardBackLeft);
                animatorSet.addListener(new EndActionListenerY(null));
                animatorSet.start();

            }
        }

    }

}
