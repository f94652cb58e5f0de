/*
 * Base for the highlight shapes: it caches the display density and the cling background colour,
 * and subclasses paint their shape onto ClingView's view-sized bitmap.
 */
package com.zenralix.parallel.ui.tour.cling;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.zenralix.parallel.R;

public abstract class ClingDrawer implements ClingShape {

    float density;

    int backgroundColor;

    View targetView;

    public ClingDrawer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        backgroundColor =  context.getResources().getColor(R.color.cling_background);
    }

    /**
     * x and y are the target centre in the cling view's own coordinates.
     */
    public abstract void drawOnBitmap(Bitmap bitmap, float x, float y);
}
