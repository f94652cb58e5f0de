package com.zenralix.parallel.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An app icon inside its border (the background). Over the icon it can draw a highlight, a mark
 * in the top-right corner, the progress of an install (a dimmed icon with a growing arc) and a
 * light band that sweeps across it.
 */
public class ParallelIconView extends AppCompatImageView {

    private static final int NORMAL_PADDING_DP = 4;
    private static final int MIDDLE_PADDING_DP = 12;

    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressRect = new RectF();
    private Drawable highlightDrawable;
    private Drawable markDrawable;
    private boolean markEnabled;
    private boolean progressEnabled;
    private float progress;
    private ValueAnimator progressAnimator;
    private ValueAnimator shimmer;
    private float shimmerOffset;

    public ParallelIconView(Context context) {
        super(context);
    }

    public ParallelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallelIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Insets the icon so the border drawn by the background shows round it.
     */
    public void setNormalPadding() {
        setPaddingDp(NORMAL_PADDING_DP);
    }

    /**
     * A wider inset, for a small glyph in the middle of the border.
     */
    public void setMiddlePadding() {
        setPaddingDp(MIDDLE_PADDING_DP);
    }

    public void setNoPadding() {
        setPaddingDp(0);
    }

    private void setPaddingDp(int dp) {
        int padding = Math.round(dp * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Drawn over the whole view, for example while the icon is dragged over a drop zone; null
     * removes it.
     */
    public void setHighlightDrawable(Drawable drawable) {
        highlightDrawable = drawable;
        invalidate();
    }

    public void setHighlightDrawable(int resId) {
        setHighlightDrawable(getResources().getDrawable(resId));
    }

    public void enableMark(boolean enabled) {
        markEnabled = enabled;
        invalidate();
    }

    public void setMarkDrawable(Drawable drawable) {
        markDrawable = drawable;
        invalidate();
    }

    public void setEnableProgress(boolean enabled) {
        progressEnabled = enabled;
        if (!enabled && progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        invalidate();
    }

    /**
     * Shows progress out of 100, moving to it over 300 ms when animate is set.
     */
    public void setProgress(int percent, boolean animate) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (!animate) {
            progress = percent;
            invalidate();
            return;
        }
        progressAnimator = ValueAnimator.ofFloat(progress, percent);
        progressAnimator.setDuration(300);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        progressAnimator.start();
    }

    /**
     * Shows the image at full size with no border.
     */
    public void setImageResourceWithoutBorder(int resId) {
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
        setImageResource(resId);
    }

    /**
     * Sweeps a light band across the icon from left to right, once a second, until detached.
     */
    public void startShimmerAnimation() {
        if (shimmer != null) {
            return;
        }
        shimmer = ValueAnimator.ofFloat(-1f, 1f);
        shimmer.setDuration(1000);
        shimmer.setStartDelay(200);
        shimmer.setRepeatCount(ValueAnimator.INFINITE);
        shimmer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shimmerOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        shimmer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (shimmer != null) {
            shimmer.cancel();
            shimmer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (progressEnabled) {
            progressRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
                    height - getPaddingBottom());
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setColor(0x80000000);
            canvas.drawRect(progressRect, progressPaint);
            float stroke = Math.max(2f, Math.min(width, height) / 16f);
            progressRect.inset(progressRect.width() / 4, progressRect.height() / 4);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(stroke);
            progressPaint.setColor(0xFFFFFFFF);
            canvas.drawArc(progressRect, -90, 360f * progress / 100, false, progressPaint);
        }
        if (highlightDrawable != null) {
            highlightDrawable.setBounds(0, 0, width, height);
            highlightDrawable.draw(canvas);
        }
        if (markEnabled && markDrawable != null) {
            int markWidth = Math.min(markDrawable.getIntrinsicWidth() > 0 ? markDrawable.getIntrinsicWidth() : width / 3, width);
            int markHeight = Math.min(markDrawable.getIntrinsicHeight() > 0 ? markDrawable.getIntrinsicHeight() : height / 3, height);
            markDrawable.setBounds(width - markWidth, 0, width, markHeight);
            markDrawable.draw(canvas);
        }
        if (shimmer == null || width == 0) {
            return;
        }
        float start = shimmerOffset * width;
        shimmerPaint.setShader(new LinearGradient(start, 0, start + width, getHeight(),
                new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
                getHeight() - getPaddingBottom(), shimmerPaint);
    }
}
