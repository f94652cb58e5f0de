/*
 * Volley listener for one image preload: it copies a delivered bitmap into the app's image cache
 * under its request URL and counts the task's latch down once per image, on error or on the final
 * response, so preloadImages can stop waiting.
 */
package com.zenralix.parallel.ads.placement;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.AdManager;

final class ImagePreloadListener implements ImageLoader.ImageListener {
    private ImagePreloadTask task;

    ImagePreloadListener(ImagePreloadTask imagePreloadTask) {
        this.task = imagePreloadTask;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        this.task.latch.countDown();
    }

    @Override
    public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
        // The immediate callback without a bitmap only reports a pending download.
        if (b && (imageContainer == null || imageContainer.getBitmap() == null)) {
            return;
        }

        // An immediate cache hit also arrives here and is stored and counted down like a
        // downloaded image.
        if (imageContainer != null
                && !TextUtils.isEmpty(imageContainer.getRequestUrl())
                && imageContainer.getBitmap() != null) {
            AdManager.ImageHelper.getImageCache().putBitmap(imageContainer.getRequestUrl(), imageContainer.getBitmap());
        }

        this.task.latch.countDown();
    }
}
