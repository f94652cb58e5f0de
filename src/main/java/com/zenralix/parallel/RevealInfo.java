package com.zenralix.parallel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Property;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A layout that reveals one of its children through a growing or shrinking circle.
 */
public interface RevealInfo {

    /**
     * The radius of the circle, for animators that drive it.
     */
    Property<RevealInfo, Float> REVEAL_PROPERTY = new Property<RevealInfo, Float>(Float.class, "revealRadius") {
        @Override
        public void set(RevealInfo object, Float value) {
            object.setRevealRadius(value);
        }

        @Override
        public Float get(RevealInfo object) {
            return object.getRevealRadius();
        }
    };

    void attachRevealInfo(RevealParams params);

    void setRevealRadius(float radius);

    float getRevealRadius();

    void onRevealAnimationStart();

    void onRevealAnimationEnd();

    void onRevealAnimationCancel();

    /**
     * Centre (in the target's coordinates) and radii of a reveal of the target view.
     */
    class RevealParams {
        public final int centerX;
        public final int centerY;
        public final float startRadius;
        public final float endRadius;
        public final WeakReference<View> target;

        public RevealParams(int centerX, int centerY, float startRadius, float endRadius, WeakReference<View> target) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.target = target;
        }
    }

    /**
     * Tells the layout when an animator of its radius starts and stops.
     */
    class RevealAnimatorListener extends AnimatorListenerAdapter {
        private final WeakReference<RevealInfo> layoutRef;

        public RevealAnimatorListener(RevealInfo layout) {
            layoutRef = new WeakReference<RevealInfo>(layout);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            RevealInfo layout = layoutRef.get();
            if (layout != null) {
                layout.onRevealAnimationStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            RevealInfo layout = layoutRef.get();
            if (layout != null) {
                layout.onRevealAnimationEnd();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            RevealInfo layout = layoutRef.get();
            if (layout != null) {
                layout.onRevealAnimationCancel();
            }
        }
    }
}
