package com.zenralix.parallel.ui.tour.cling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Cuts a hole the size of the target view out of the overlay, centred on it.
 */
public class RectangleDrawer extends ClingDrawer {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectangleDrawer(Context context) {
        super(context);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void drawOnBitmap(Bitmap bitmap, float x, float y) {
        float halfWidth = getWidth() / 2f;
        float halfHeight = getHeight() / 2f;
        new Canvas(bitmap).drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, clearPaint);
    }

    @Override
    public int getWidth() {
        return targetView != null ? targetView.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return targetView != null ? targetView.getHeight() : 0;
    }
}
