/*
 * Future for native ads that keeps its own ads, error and latch on top of AdFuture and answers
 * loadAds by waiting on that latch. Receivers call addAds with each batch, which reports every ad
 * through onAdLoaded, adds it to the load cache and counts down once. onAdLoaded with an AdError2
 * stores the error and also counts down. unfilled builds a future whose only batch is empty, so
 * waiters get a "no fill" error once the main looper runs that batch.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.zenralix.parallel.ads.AdReceiver;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MultiAdFuture<T extends NativeAd> extends AdFuture<T> {
	private List<T> ads = new ArrayList<T>();
	private volatile boolean done = false;
	private AdError2 error;
	private final CountDownLatch latch;

	public MultiAdFuture(int pageId, String key,
						 AdReceiver<T> loader, int estimatedAds) {
		super(pageId, key, loader);
		// estimatedAds is the number of countdowns needed before an unbounded wait returns; the
		// three-argument constructor passes 1.
		latch = new CountDownLatch(estimatedAds);
	}

	public MultiAdFuture(int pageId, String key,
						 AdReceiver<T> loader) {
		this(pageId, key, loader, 1);
	}

	@Override
	protected final List<T> loadAds(Long timeoutInMillis)
			throws InterruptedException, TimeoutException, ExecutionException,
			AdError2 {
		if (error != null) {
			throw error;
		}

		if (done) {
			return ads;
		}

		// A null timeout waits without limit, and zero or less does not wait at all.
		if (timeoutInMillis == null) {
			latch.await();
		} else if (timeoutInMillis > 0) {
			latch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
		}

		if (error != null) {
			throw error;
		}

		if (!done) {
			throw new TimeoutException();
		}

		return ads;
	}

	protected final synchronized void addAds(List<T> ad) {
		for (T ads : ad) {
			onAdLoaded(ads);
			this.ads.add(ads);
			AdLoadCache.getInstance().addAd(ads);
		}
		// An empty first batch becomes a "no fill" error, but once any ad has arrived, later empty
		// batches still mark the future done.
		if (this.ads.size() > 0) {
			done = true;
			latch.countDown();
		} else {
			onAdLoaded(new AdError2("no fill"));
		}
	}

	/**
	 * A future for a network that fills nothing here: it is told "no fill" on the main thread,
	 * as the stand-in networks answer.
	 */
	static <T extends NativeAd> MultiAdFuture<T> unfilled(Context context, Bundle config,
			String placementId, AdReceiver<T> receiver) {
		final MultiAdFuture<T> future = new MultiAdFuture<>(config.getInt("key_page_id", 0),
				placementId, receiver);
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				future.addAds(new ArrayList<T>());
			}
		});
		return future;
	}

	/**
	 * Overload of onAdLoaded that takes an error instead of an ad and releases a waiter the same
	 * way.
	 */
	protected final synchronized void onAdLoaded(AdError2 e) {
		this.error = e;
		latch.countDown();
	}

	@Override
	public boolean isDone() {
		return done || error != null;
	}
}
