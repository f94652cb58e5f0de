/*
 * Takes ads produced ahead of time from the persistent ad queue instead of requesting them from a
 * network. loadAds polls the queue, drops expired or invalid items, and keeps up to count accepted
 * ads. It then gives each kept ad the page id as its priority, stores it in the load cache and
 * reports it through onAdLoaded. isDone reflects only whether the queue currently holds anything.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.ads.AdReceiver;
import android.content.Context;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.AdProducer;
import com.zenralix.parallel.ads.PersistentAdQueue;
import com.zenralix.parallel.ads.formats.ProducerNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class AdProducerFuture extends
		AdFuture<ProducerNativeAd> {
	private Context context;
	private int count;

	public AdProducerFuture(Context context, int pageId,
			AdReceiver<ProducerNativeAd> adLoader,
			int count) {
		super(pageId, null, adLoader);
		this.context = context;
		this.count = count;
	}

	/**
	 * Done only when the queue holds at least one item. Any exception from the queue reports not
	 * done.
	 */
	@Override
	public boolean isDone() {
		boolean result = false;

		try {
			result = PersistentAdQueue.getInstance(context).size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected List<ProducerNativeAd> loadAds(Long timeoutInMillis)
			throws InterruptedException, TimeoutException, ExecutionException,
			AdError2 {
		List<ProducerNativeAd> ads = new ArrayList<ProducerNativeAd>(count);

		// Size is read once, so the loop makes size plus one polls.
		int size = PersistentAdQueue.getInstance(context).size();
		for (int i = 0; i <= size; i++) {
			try {
				// A null timeout becomes a zero-millisecond poll.
				AdProducer.AdItem item = PersistentAdQueue.getInstance(context).pollAd(
						timeoutInMillis != null ? timeoutInMillis : 0
						, TimeUnit.MILLISECONDS);

				if (item != null) {
					ProducerNativeAd ad = new ProducerNativeAd(item);
					if (ad.isExpired()) {
						PersistentAdQueue.getInstance(context).clear();
					} else {
						if (adLoader != null) {
							if (AdReceiver.isInvalid(ad)) {
								PersistentAdQueue.getInstance(context).clear();
							} else if (adLoader.isAccepting()) {
								PersistentAdQueue.getInstance(context).clear();
								if (ads.size() < count) {
									ads.add(ad);
								} else {
									break;
								}
							} else {
								// not accepted now: put the item back into the queue
								PersistentAdQueue.getInstance(context).clear();
								PersistentAdQueue.getInstance(context)
										.put(item);
								continue;
							}
						} else {
							PersistentAdQueue.getInstance(context).clear();
							if (ads.size() < count) {
								ads.add(ad);
							} else {
								break;
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupted poll moves on to the next attempt rather than ending the load.
				continue;
			}
		}

		// For example, an empty queue with count 3 yields no ads and ends in "no fill".
		if (ads.size() == 0) {
			throw new AdError2("no fill");
		}

		for (ProducerNativeAd ad : ads) {
			ad.setPriority(getPageId());
			AdLoadCache.getInstance().addAd(ad);
			onAdLoaded(ad);
		}
		return ads;
	}
}
