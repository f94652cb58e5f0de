/*
 * Collects ads from an asynchronous ad request and lets callers block until they arrive, either
 * through the Future methods or through the typed awaitAds methods. Subclasses pass in results
 * from network callbacks by calling addAds or setError, and each call counts the latch down once.
 * A waiter with no time limit therefore wakes only after as many callbacks as the expected count
 * given to the constructor. When a waiter returns, a stored error takes precedence over stored
 * ads, and cancel does nothing and reports false.
 */
package com.zenralix.parallel;

import android.os.SystemClock;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.AdFormat;
import com.zenralix.parallel.ads.formats.FacebookInterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdFuture2<T extends AdFormat> implements Future {
	private int pageId;
	private String placementId;
	private List<T> ads = new ArrayList<T>();
	private volatile boolean done = false;
	private AdError2 error;
	/**
	 * Sized to the expected number of callbacks, so an unbounded wait blocks until every callback
	 * has counted down.
	 */
	private final CountDownLatch latch;
	/**
	 * Elapsed-realtime stamp taken at construction, used to compute each ad's loadedTime extra.
	 */
	private long startTime;

	public AdFuture2(int pageId, String placementId, int expectedCount) {
		latch = new CountDownLatch(expectedCount);
		this.pageId = pageId;
		this.placementId = placementId;
		this.startTime = SystemClock.elapsedRealtime();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		return awaitAds();
	}

	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return awaitAds(timeout, unit);
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return done || error != null;
	}

	public final List<T> awaitAds() throws InterruptedException,
			ExecutionException, AdError2 {
		try {
			return waitForAds(null);
		} catch (TimeoutException e) {
			// Should never be thrown when timeout isn't specified.
			throw new AssertionError(e);
		}
	}

	public final List<T> awaitAds(long timeout, TimeUnit timeUnit)
			throws InterruptedException, ExecutionException, TimeoutException,
			AdError2 {
		long timeoutInMillis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
		return waitForAds(timeoutInMillis);
	}

	/**
	 * A null timeout waits without limit, while a zero or negative timeout does not wait at all
	 * and only reports the current state.
	 */
	private List<T> waitForAds(Long timeoutInMillis)
			throws InterruptedException, TimeoutException, ExecutionException,
			AdError2 {
		if (error != null) {
			throw error;
		}

		if (done) {
			return ads;
		}

		if (timeoutInMillis == null) {
			latch.await();
		} else if (timeoutInMillis > 0) {
			latch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
		}

		if (error != null) {
			throw error;
		}

		// With no error and no ad, the timed wait expired or was skipped.
		if (!done) {
			throw new TimeoutException();
		}

		return ads;
	}

	/**
	 * Stamps each ad with its load latency, wall-clock creation time and page id, plus the
	 * placement id under a key chosen by the ad's type, and then uses the page id as its priority.
	 * For example, with expectedCount 2 and one ad per call, the first call sets done but an
	 * unbounded get stays blocked until the second call arrives.
	 */
	protected final synchronized void addAds(List<T> ad) {
		for (T ads : ad) {
			ads.getExtras().putLong("loadedTime",
					SystemClock.elapsedRealtime() - startTime);
			ads.getExtras().putLong("createTime", System.currentTimeMillis());
			ads.getExtras().putInt("pageId", pageId);
			if (ads instanceof FacebookInterstitialAd) {
				ads.getExtras().putString("fbPlacementId", placementId);
			} else {
				ads.getExtras().putString("adMobUnitId", placementId);
			}
			ads.setPriority(pageId);
			this.ads.add(ads);
		}
		// Counts ads from earlier batches too, so an empty batch becomes "no fill" only when
		// nothing has arrived yet.
		if (this.ads.size() > 0) {
			done = true;
			latch.countDown();
		} else {
			setError(new AdError2("no fill"));
		}
	}

	protected final synchronized void setError(AdError2 error) {
		this.error = error;
		latch.countDown();
	}
}
