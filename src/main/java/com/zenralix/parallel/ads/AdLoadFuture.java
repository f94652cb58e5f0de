package com.zenralix.parallel.ads;

import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An AdLoadCallback a background thread can wait on: it keeps the first result a placement
 * delivers.
 */
public final class AdLoadFuture implements AdLoadCallback {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile List<NativeAd> ads;
    private volatile AdError2 error;

    @Override
    public void onLoaded2(List<NativeAd> ads) {
        this.ads = ads;
        latch.countDown();
    }

    @Override
    public void onClick2(AdError2 error) {
        this.error = error;
        latch.countDown();
    }

    /**
     * The loaded ads; throws the load's AdError2, or TimeoutException when nothing came in time.
     */
    public List<NativeAd> awaitResult(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (error != null) {
            throw error;
        }
        return ads;
    }
}
