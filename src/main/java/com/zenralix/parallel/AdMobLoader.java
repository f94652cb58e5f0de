/*
 * Loads an AdMob interstitial and returns an AdFuture2 that completes when the SDK reports the
 * result. load reads the unit id, expected count, page id and delay from the extras bundle, then
 * posts a delayed task on the main looper that attaches the future's listener and requests the ad.
 * cancel removes that task if it has not run yet. The listener turns a load into a single-element
 * addAds call and a failure into setError, and forwards later open, leave-application and close
 * events to the wrapped ad. The constructor initializes the Mobile Ads SDK once per process.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.AdMobAd;

import java.util.ArrayList;
import java.util.List;

public final class AdMobLoader implements AdLoader<AdMobAd> {

	// guarded by the factory class lock so the SDK is set up only once
	private static boolean initialized;

	private Handler handler;
	/**
	 * Only the latest load call's task is kept, so cancel affects only the most recent call.
	 */
	private Runnable loadTask;
	private InterstitialAd interstitial;

	public AdMobLoader() {
		synchronized (AdmobLoaderFactory.class) {
			if (!initialized) {
				final Context context = DAApp.getInstance()
						.getApplicationContext();
				com.google.android.gms.ads.MobileAds.initialize(context,
					"pub-0000000000000000");
				initialized = true;
			}
		}
	}

	public AdFuture2<AdMobAd> load(Context context, Bundle extras)
			throws AdError2 {
		// Built on every call so the SDK calls in loadTask run on the main thread.
		handler = new Handler(context.getMainLooper());
		final String unitId = extras.getString("key_admob_unit");
		// Throws before anything is scheduled, so a missing unit leaves no pending task.
		if (TextUtils.isEmpty(unitId)) {
			throw new AdError2("no admob placement id");
		}
		int expectedCount = extras.getInt("key_expected_count", 1);
		int pageId = extras.getInt("key_page_id", 0);
		long delay = extras.getLong("key_get_delay", 0L);

		final InterstitialAd ad = new InterstitialAd(context);
		interstitial = ad;

		final AdMobFuture future = new AdMobFuture(pageId, unitId,
				expectedCount, interstitial);

		loadTask = new Runnable() {

			@Override
			public void run() {
				ad.setAdUnitId(unitId);

				// Avoids a second request on an instance that is already loading or already holds
				// an ad.
				if (!ad.isLoading() && !ad.isLoaded()) {
					AdRequest adRequest = new AdRequest.Builder()
							.build();
					ad.setAdListener(future.adListener);
					ad.loadAd(adRequest);
				}
			}
		};
		handler.postDelayed(loadTask, delay);

		return future;
	}

	@Override
	public void cancel() {
		if (handler != null) {
			handler.removeCallbacks(loadTask);
		}
	}

	public static final class AdMobFuture extends AdFuture2<AdMobAd> {
		private InterstitialAd interstitial;
		/**
		 * Set when the ad loads and read by the later display callbacks; events that come before a
		 * load are dropped while it is null.
		 */
		private AdMobAd nativeAd;
		AdListener adListener = new AdListener() {

			@Override
			public void onAdClosed() {
				if (nativeAd != null) {
					nativeAd.notifyDismissed();
				}
			}

			@Override
			public void onAdFailedToLoad(int code) {
				setError(new AdError2("error code : " + code));
			}

			@Override
			public void onAdLeftApplication() {
				if (nativeAd != null) {
					nativeAd.notifyClicked();
				}
			}

			@Override
			public void onAdOpened() {
				if (nativeAd != null) {
					nativeAd.notifyShown();
				}
			}

			@Override
			public void onAdLoaded() {
				// A load callback without a ready interstitial is reported as an error, not as an
				// empty fill.
				if (interstitial != null && interstitial.isLoaded()) {
					nativeAd = new AdMobAd(interstitial);

					List<AdMobAd> ads = new ArrayList<AdMobAd>();
					ads.add(nativeAd);
					addAds(ads);
				} else {
					setError(new AdError2(
							"admob ad error unknown reason"));
				}
			}
		};

		public AdMobFuture(int pageId, String unitId, int expectedCount,
				InterstitialAd interstitial) {
			super(pageId, unitId, expectedCount);
			this.interstitial = interstitial;
		}

	}
}
