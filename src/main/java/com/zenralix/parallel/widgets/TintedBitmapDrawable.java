package com.zenralix.parallel.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap painted in one color: its shape keeps, its pixels take the tint.
 */
public class TintedBitmapDrawable extends BitmapDrawable {

    public TintedBitmapDrawable(Resources res, int tint) {
        this(res, null, tint);
    }

    public TintedBitmapDrawable(Resources res, Bitmap bitmap, int tint) {
        super(res, bitmap);
        setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
    }
}
