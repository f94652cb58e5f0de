/*
 * Wraps an asynchronous native-ad load for one page and placement behind the Future interface. The
 * constructor records the elapsed-realtime start. awaitAll, awaitWithTimeout and both get
 * overloads all funnel into the subclass's loadAds. Subclasses report each finished ad through
 * onAdLoaded, which stamps it with timing and placement data. Cancellation is not supported.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.ads.AdReceiver;
import android.os.SystemClock;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.FbNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AdFuture<T extends NativeAd> implements Future {
    private int pageId;
    private long createTime;
    private String placementId;
    protected AdReceiver<T> adLoader;

    public AdFuture(int pageId, String placementId,
                    AdReceiver<T> adLoader) {
        this.pageId = pageId;
        this.adLoader = adLoader;
        this.placementId = placementId;
        // Uses the elapsed-realtime clock, so getElapsedTime and the loadedTime extra are
        // unaffected by wall-clock changes.
        this.createTime = SystemClock.elapsedRealtime();
    }

    public final int getPageId() {
        return pageId;
    }

    public final String getPlacementId() {
        return placementId;
    }

    public final long getElapsedTime() {
        return SystemClock.elapsedRealtime() - createTime;
    }

    /**
     * Cancellation is a no-op: cancel never changes state, and isCancelled always reports false.
     */
    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }

    /**
     * Unlike the cancel methods this is not final, so a subclass can report completion; here it
     * stays false.
     */
    @Override
    public boolean isDone() {
        return false;
    }

    /**
     * @see {@link AdFuture#loadAds(Long)}
     */
    public final List<T> awaitAll() throws InterruptedException, ExecutionException, AdError2 {
        // A null timeout means no limit, so a TimeoutException should not arise; if one does, it
        // becomes an AssertionError.
        try {
            return loadAds(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @see {@link AdFuture#loadAds(Long)}
     */
    public final List<T> awaitWithTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException, AdError2 {
        // Converts to whole milliseconds, truncating: 2 SECONDS becomes 2000, while 1500
        // MICROSECONDS becomes 1.
        long duration = TimeUnit.MILLISECONDS.convert(timeout, unit);
        return loadAds(duration);
    }

    @Override
    public Object get()
            throws InterruptedException, ExecutionException {
        return awaitAll();
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return awaitWithTimeout(timeout, unit);
    }


    /**
     * Stores load time, creation time, page id and placement id in the ad's extras and reports the ad.
     */
    protected final void onAdLoaded(NativeAd ad) {
        // loadedTime is milliseconds since this future was built; the createTime extra, by
        // contrast, is the wall-clock time of this call.
        ad.getExtras().putLong("loadedTime", SystemClock.elapsedRealtime() - createTime);
        ad.getExtras().putLong("createTime", System.currentTimeMillis());
        ad.getExtras().putInt("pageId", pageId);
        // Facebook ads store the placement under fbPlacementId, and every other ad type under
        // adMobUnitId.
        String placementKey = ad instanceof FbNativeAd ? "fbPlacementId" : "adMobUnitId";
        ad.getExtras().putString(placementKey, placementId);
        // The page id doubles as the ad's priority.
        ad.setPriority(pageId);
        FeatureManager.trackNativeAdLoad(ad);
    }

    /**
     *
     * @param timeoutOrNull  maximum wait time in milliseconds, or null to wait without limit
     */
    protected abstract List<T> loadAds(Long timeoutOrNull)
            throws InterruptedException, TimeoutException, ExecutionException, AdError2;
}
