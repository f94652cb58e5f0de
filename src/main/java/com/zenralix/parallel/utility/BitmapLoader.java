package com.zenralix.parallel.utility;

import android.graphics.Bitmap;

/**
 * Bitmaps made off the main thread are handed back through a BitmapCallback.
 */
public final class BitmapLoader
{
    public interface BitmapCallback
    {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
