/*
 * Main-thread step of an image preload: it sets up the image helper with the placement's context,
 * then asks Volley's ImageLoader, which must be called on the main thread, for the image at its
 * given width and height, handing the result to ImagePreloadListener.
 */
package com.zenralix.parallel.ads.placement;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.concurrent.CountDownLatch;

final class ImagePreloadTask implements Runnable {

    final CountDownLatch latch;
    private AbstractPlacement placement;
    private NativeAd.ImageInfo imageInfo;

    ImagePreloadTask(AbstractPlacement placement, NativeAd.ImageInfo imageInfo, CountDownLatch latch) {
        this.placement = placement;
        this.imageInfo = imageInfo;
        this.latch = latch;
    }

    @Override
    public final void run() {
        AdManager.ImageHelper.init(placement.context);
        AdManager.ImageHelper.getImageLoader().get(imageInfo.getUrl(),
                new ImagePreloadListener(this),
                imageInfo.getWidth(),
                imageInfo.getHeight());
    }
}
