package com.zenralix.parallel.utility;

import android.content.Context;

/**
 * Sizes of the in-app ad windows; the same units as DisplayUtils.
 */
public final class ScreenUtils
{
    public static int dpToPx(Context context, int dp)
    {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int getDimensionPixelSize(Context context, int dimenRes)
    {
        return DisplayUtils.getDimensionPixelSize(context, dimenRes);
    }
}
