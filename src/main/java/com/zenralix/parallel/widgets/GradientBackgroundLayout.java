package com.zenralix.parallel.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout whose background is a top-to-bottom gradient that can fade to other colors.
 */
public class GradientBackgroundLayout extends FrameLayout {

    private final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, null);
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private int[] currentColors;
    private int[] fromColors;
    private int[] toColors;
    private int duration = 300;
    private ValueAnimator animator;

    public GradientBackgroundLayout(Context context) {
        super(context);
    }

    public GradientBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientBackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int[] getColorById(int[] colorIds) {
        int[] colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            colors[i] = getResources().getColor(colorIds[i]);
        }
        return colors;
    }

    public void setBackgroundById(int[] colorIds) {
        applyColors(getColorById(colorIds));
    }

    public void setBackground(int[] colorIds) {
        setBackgroundById(colorIds);
    }

    public int[] getCurrentColors() {
        return currentColors;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sets the colors the next startAnim fades between; both arrays have the same length.
     */
    public void setColor(int[] from, int[] to) {
        fromColors = from.clone();
        toColors = to.clone();
    }

    public void startAnim() {
        if (fromColors == null || toColors == null) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        final int[] from = fromColors;
        final int[] to = toColors;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                int[] colors = new int[to.length];
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = (Integer) evaluator.evaluate(fraction, from[i], to[i]);
                }
                applyColors(colors);
            }
        });
        animator.start();
    }

    private void applyColors(int[] colors) {
        currentColors = colors;
        gradient.setColors(colors);
        if (getBackground() != gradient) {
            setBackgroundDrawable(gradient);
        } else {
            gradient.invalidateSelf();
        }
    }
}
