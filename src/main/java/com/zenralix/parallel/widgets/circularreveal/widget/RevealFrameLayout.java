package com.zenralix.parallel.widgets.circularreveal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.RevealAnimatorFactory;
import com.zenralix.parallel.RevealInfo;

/**
 * A frame layout that, while a reveal runs, draws its target child only inside the reveal circle.
 */
public class RevealFrameLayout extends FrameLayout implements RevealInfo {

    private final Path revealPath = new Path();
    private RevealParams revealParams;
    private float revealRadius;
    private boolean running;

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void attachRevealInfo(RevealParams params) {
        revealParams = params;
    }

    @Override
    public void setRevealRadius(float radius) {
        revealRadius = radius;
        invalidate();
    }

    @Override
    public float getRevealRadius() {
        return revealRadius;
    }

    @Override
    public void onRevealAnimationStart() {
        running = true;
    }

    @Override
    public void onRevealAnimationEnd() {
        running = false;
        invalidate();
    }

    @Override
    public void onRevealAnimationCancel() {
        onRevealAnimationEnd();
    }

    /**
     * An animator from the attached reveal's end radius back to its start radius, or null when
     * the target is gone.
     */
    public RevealAnimator startReverseAnimation() {
        RevealParams params = revealParams;
        View target = params == null ? null : params.target.get();
        if (target == null) {
            return null;
        }
        return RevealAnimatorFactory.createRevealAnimator(target, params.centerX, params.centerY,
                params.endRadius, params.startRadius);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        RevealParams params = revealParams;
        if (!running || params == null || child != params.target.get()) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int save = canvas.save();
        revealPath.rewind();
        revealPath.addCircle(child.getLeft() + params.centerX, child.getTop() + params.centerY,
                revealRadius, Path.Direction.CW);
        canvas.clipPath(revealPath);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        return result;
    }
}
