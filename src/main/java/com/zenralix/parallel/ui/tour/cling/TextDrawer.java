/*
 * Places and draws a cling's title. updateLayout picks the side of the target with more room and
 * stores the text anchor and the available width. drawText then paints a small marker circle, a
 * line from it to the target edge, and the wrapped text beside the marker. updateLayout must run
 * before drawText for a new target, since it sets the flag that makes drawText rebuild the text
 * layout, and nothing is drawn until setText receives a non-null value.
 */
package com.zenralix.parallel.ui.tour.cling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;

final class TextDrawer {

    private final TextPaint textPaint;

    private CharSequence text;

    private float verticalOffset;
    private float padding;
    private float density;
    private DynamicLayout layout;
    private boolean layoutNeeded;
    /**
     * Index 0 is the anchor x, index 1 the anchor y and index 2 the width left for text.
     */
    private float[] textPosition = new float[3];
    private final Paint fillPaint;
    private final Paint strokePaint;

    private boolean textAbove;
    private boolean textOnLeft;

    public TextDrawer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // Text sits 80 dp away from the target; at density 2 that is 160 px, with 8 px of padding
        // and 32 px text.
        verticalOffset = 80.0f * density;
        padding = 4.0f * density;
        textPaint = new TextPaint();
        textPaint.setTextSize(16.0f * density);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setAntiAlias(true);
    }

    /**
     * The marker always lands at the target's centre x, read either from targetRect or from the
     * anchor that equals it. The text layout is rebuilt only when updateLayout has run since the
     * last draw, and the flag is cleared afterwards.
     */
    public final void drawText(Canvas canvas, Rect targetRect) {
        boolean hasText = true;
        if (TextUtils.isEmpty(text)) {
            hasText = false;
        }

        if (hasText) {
            float[] textPos = this.textPosition;
            boolean onLeft = textOnLeft;
            boolean above = textAbove;
            int maxWidth = Math.max(0, (int) this.textPosition[2]);

            if (!TextUtils.isEmpty(text)) {
                canvas.save();
                float circleX = onLeft ? targetRect.centerX() : textPos[0];
                float circleY = textPos[1];

                canvas.drawCircle(circleX, circleY, density * 5.0f, fillPaint);
                canvas.drawCircle(circleX, circleY, density * 6.0f, strokePaint);
                if (above) {
                    canvas.drawLine(circleX, circleY + density * 6.0f, circleX, targetRect.top,
                                    strokePaint);
                }
                else {
                    canvas.drawLine(circleX, circleY - density * 6.0f, circleX, targetRect.bottom,
                                    strokePaint);
                }

                canvas.restore();

                canvas.save();
                if (layoutNeeded) {
                    Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                    if (onLeft) {
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    }
                    // Wraps the text to the available width less the padding, and right-aligns it
                    // when the text is left of the target so that it ends near the marker.
                    layout = new DynamicLayout(text, textPaint, (int) (maxWidth - padding),
                                               alignment, 1.2f, 1.0f, false);
                }
                if (layout != null) {
                    // Shifts the text 8 dp away from the anchor horizontally and raises it by 8
                    // dp.
                    canvas.translate(onLeft ? textPos[0] - density * 8.0f
                                                : textPos[0] + density * 8.0f,
                                     textPos[1] - density * 8.0f);
                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        }
        layoutNeeded = false;
    }

    /**
     * A null value leaves any earlier text in place.
     */
    public final void setText(CharSequence titleText) {
        if (titleText != null) {
            text = new SpannableString(titleText);
        }
    }

    /**
     * Text goes above when there is at least as much room above the target as below, placed
     * verticalOffset beyond the target edge. For example, at width 1080 and density 2, a centre x
     * of 800 is more than 540, so the text goes on the left with x 0 and width 792; a centre x of
     * 300 puts it at x 300 with width 772.
     */
    public final void updateLayout(int width, int height, Rect targetRect) {
        int[] quadrantAreas = new int[] {
            targetRect.left * height,
            targetRect.top * width,
            (width - targetRect.right) * height,
            (height - targetRect.bottom) * width
        };

        textAbove = targetRect.top >= height - targetRect.bottom;
        if (textAbove) {
            textPosition[1] = targetRect.top - verticalOffset;
        }
        else {
            textPosition[1] = targetRect.bottom + verticalOffset;
        }
        int targetCenterX = targetRect.centerX();
        textOnLeft = targetCenterX > width / 2;
        if (!textOnLeft) {
            textPosition[0] = targetCenterX;
            textPosition[2] = width - targetCenterX - padding;
        }
        else {
            textPosition[2] = targetCenterX - padding;
            textPosition[0] = 0.0f;
        }
        layoutNeeded = true;
    }
}
