/*
 * Loads Facebook interstitials and returns an AdFuture2 that completes from the SDK's callbacks.
 * load reads the page id, expected count, placement id and delay from the extras bundle, then
 * posts a delayed task on the main looper that issues expectedCount requests, all reporting to one
 * FacebookFuture. The future is itself the listener: each loaded ad becomes a single-element
 * addAds call and each error a setError call, and both count the shared latch down once. cancel
 * removes the task if it has not yet run.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.FacebookInterstitialAd;

import java.util.ArrayList;
import java.util.List;

public final class FacebookLoader implements AdLoader<FacebookInterstitialAd> {
	private Handler handler;
	private Runnable loadTask;
	/**
	 * First instance of the latest load call; it is also passed to FacebookFuture.
	 */
	private InterstitialAd interstitial;

	public AdFuture2<FacebookInterstitialAd> load(final Context context, Bundle extras)
			throws AdError2 {
		int pageId = extras.getInt("key_page_id", 0);
		final int expectedCount = extras.getInt("key_expected_count", 1);
		final String placementId = extras.getString("key_facebook_placement_id");
		// Checked before any handler or task is created, so a missing id schedules nothing.
		if (TextUtils.isEmpty(placementId)) {
			throw new AdError2("no fb placement id");
		}
		long delay = extras.getLong("key_get_delay", 0L);

		handler = new Handler(context.getMainLooper());
		// First InterstitialAd of the load call; loadTask creates one more per further request.
		interstitial = new InterstitialAd(context, placementId);
		final FacebookFuture future = new FacebookFuture(pageId, placementId,
				expectedCount, interstitial);

		loadTask = new Runnable() {

			@Override
			public void run() {
				// Calls loadAd expectedCount times, each on its own instance. For example, a count of 2
				// gives two requests, matching a latch of 2.
				for (int i = 0; i < expectedCount; i++) {
					InterstitialAd next = i == 0 ? interstitial
							: new InterstitialAd(context, placementId);
					next.setAdListener(future);
					next.loadAd();
				}
			}
		};

		handler.postDelayed(loadTask, delay);

		return future;
	}

	/**
	 * Each onAdLoaded wraps the interstitial that loaded and adds it to the result list.
	 */
	public static final class FacebookFuture extends
			AdFuture2<FacebookInterstitialAd>
			implements
				InterstitialAdListener {
		private InterstitialAd interstitial;
		/**
		 * Holds only the most recently loaded ad, so display, click and dismiss events from any
		 * instance go to it.
		 */
		private FacebookInterstitialAd fbAd;

		public FacebookFuture(int pageId, String placementId,
				int expectedCount, InterstitialAd interstitial) {
			super(pageId, placementId, expectedCount);
			this.interstitial = interstitial;
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			if (fbAd != null) {
				fbAd.notifyDismissed();
			}
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
			if (fbAd != null) {
				fbAd.notifyShown();
			}
		}

		@Override
		public void onError(Ad ad, AdError error) {
			// Each error counts down once, like a load. For example, with two requests where one
			// fails and one loads, the waiter wakes and the stored error is thrown, since the
			// error is checked first.
			setError(new AdError2("error code : " + error.getErrorCode()
					+ " error message : " + error.getErrorMessage()));
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (interstitial != null) {
				// Wraps the Ad that fired this callback rather than the stored first instance, so
				// every request's ad is kept.
				fbAd = new FacebookInterstitialAd((InterstitialAd) ad);

				List<FacebookInterstitialAd> ads = new ArrayList<FacebookInterstitialAd>();
				ads.add(fbAd);
				addAds(ads);
			} else {
				setError(new AdError2("fb ad error unknown reason"));
			}
		}

		@Override
		public void onAdClicked(Ad ad) {
			if (fbAd != null) {
				fbAd.notifyClicked();
			}
		}

	}

	@Override
	public void cancel() {
		if (handler != null) {
			handler.removeCallbacks(loadTask);
		}
	}

}
