/*
 * Builds a reveal animation for a view whose parent implements RevealInfo. It first hands the
 * centre, radii and a weak reference to the view to the parent through attachRevealInfo. From
 * Lollipop on, the platform circular reveal is used. Earlier versions animate the parent's
 * REVEAL_PROPERTY from startRadius to endRadius with a RevealInfo listener attached. Either way
 * the caller gets a WrappedRevealAnimator. Any other parent is rejected with an
 * IllegalArgumentException.
 */
package com.zenralix.parallel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import java.lang.ref.WeakReference;

public final class RevealAnimatorFactory {
    /**
     * Read once when the class loads; it decides between the platform reveal and the property
     * animation.
     */
    private static final boolean useCircularReveal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static RevealAnimator createRevealAnimator(View view, int centerX, int centerY, float startRadius, float endRadius) {
        if (view.getParent() instanceof RevealInfo) {
            RevealInfo revealInfoLayout = (RevealInfo) view.getParent();
            RevealInfo.RevealParams revealParams = new RevealInfo.RevealParams(centerX, centerY, startRadius, endRadius, new WeakReference<View>(view));
            // The parent gets the reveal parameters before any animator exists, in both branches.
            revealInfoLayout.attachRevealInfo(revealParams);

            if (useCircularReveal) {
                Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
                return new WrappedRevealAnimator(animator, revealInfoLayout);
            } else {
                // The animated target is the parent layout, not the view itself.
                ObjectAnimator animator = ObjectAnimator.ofFloat(revealInfoLayout, RevealInfo.REVEAL_PROPERTY, startRadius, endRadius);
                animator.addListener(new RevealInfo.RevealAnimatorListener(revealInfoLayout));
                return new WrappedRevealAnimator(animator, revealInfoLayout);
            }
        } else {
            throw new IllegalArgumentException("View must be inside RevealFrameLayout or RevealLinearLayout.");
        }
    }
}
