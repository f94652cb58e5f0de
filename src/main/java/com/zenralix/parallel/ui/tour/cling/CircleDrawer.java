package com.zenralix.parallel.ui.tour.cling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Cuts a round hole, 94 dp across, out of the overlay at the target's centre.
 */
public class CircleDrawer extends ClingDrawer {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public CircleDrawer(Context context) {
        super(context);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        radius = 47 * density;
    }

    @Override
    public void drawOnBitmap(Bitmap bitmap, float x, float y) {
        new Canvas(bitmap).drawCircle(x, y, radius, clearPaint);
    }

    @Override
    public int getWidth() {
        return (int) (radius * 2);
    }

    @Override
    public int getHeight() {
        return (int) (radius * 2);
    }
}
