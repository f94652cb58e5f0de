package com.zenralix.parallel.widgets.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Shows a drawable at a fixed size, whatever its own size: the intrinsic size is the one given,
 * and the drawable fills the bounds it is given.
 */
public class FixedSizeDrawable extends Drawable {

    private final Drawable drawable;
    private final int width;
    private final int height;

    public FixedSizeDrawable(Drawable drawable, int size) {
        this(drawable, size, size);
    }

    public FixedSizeDrawable(Drawable drawable, int width, int height) {
        this.drawable = drawable;
        this.width = width;
        this.height = height;
        setBounds(0, 0, width, height);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
