/*
 * Downloads a splash image through the app's Volley ImageLoader and stores it in the ViewUtils
 * bitmap cache in place of the previous URL's bitmap. The stored entry expires at the placement
 * policy's expire time.
 */
package com.zenralix.parallel.ads.placement;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.utility.ViewUtils;

final class SplashImageLoadTask implements Runnable {
    final InterstitialPlacement2 placement;
    final String url;
    final String previousUrl;

    SplashImageLoadTask(InterstitialPlacement2 placement2, String url2, String str) {
        this.placement = placement2;
        this.url = url2;
        this.previousUrl = str;
    }

    @Override
    public final void run() {
        // AppConfigLoader is initialised with the application before its image loader is fetched.
        AppConfigLoader.init(DAApp.getInstance());
        final SplashImageLoadTask splashImageLoadTask = this;
        AppConfigLoader.getImageLoader().get(this.url, new ImageLoader.ImageListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
            }

            @Override
            public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean z) {
                // Volley may call back first with a null bitmap. Such calls change nothing, so the
                // old image is removed only after the new one has arrived.
                if (imageContainer != null && !TextUtils.isEmpty(imageContainer.getRequestUrl()) && imageContainer.getBitmap() != null) {
                    if (!TextUtils.isEmpty(splashImageLoadTask.previousUrl)) {
                        ViewUtils.getInstance().removeBitmap(splashImageLoadTask.previousUrl);
                    }
                    // The expiry comes from getExpireMillis, which is 0 when the policy is missing
                    // or its expire time cannot be parsed.
                    ViewUtils.getInstance().putBitmap(splashImageLoadTask.url, imageContainer.getBitmap(), splashImageLoadTask.placement.getExpireMillis());
                }
            }
        });
    }
}
