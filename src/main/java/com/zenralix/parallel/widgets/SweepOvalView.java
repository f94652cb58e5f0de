package com.zenralix.parallel.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * An oval ring with a bright sweep that turns round it once started.
 */
public class SweepOvalView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;
    private ValueAnimator rotation;

    public SweepOvalView(Context context) {
        this(context, null);
    }

    public SweepOvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 2 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x40FFFFFF);
        sweepPaint.setStyle(Paint.Style.STROKE);
        sweepPaint.setStrokeWidth(stroke);
    }

    public void startRotation() {
        if (rotation != null) {
            return;
        }
        rotation = startSpin(1500, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Starts an endless, even turn from 0 to 360 degrees.
     */
    static ValueAnimator startSpin(long duration, ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(listener);
        animator.start();
        return animator;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotation != null) {
            rotation.cancel();
            rotation = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float inset = ringPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, w - inset, h - inset);
        sweepPaint.setShader(new SweepGradient(w / 2f, h / 2f, Color.TRANSPARENT, Color.WHITE));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(oval, ringPaint);
        if (rotation != null) {
            canvas.save();
            canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
            canvas.drawOval(oval, sweepPaint);
            canvas.restore();
        }
    }
}
