/*
 * Receives native ad load results for the home fragment and stores the first ad as the fragment's
 * card ad. The ad is flagged for animation. The fragment then refreshes its ad items: at once if
 * the ad has no icon URL, or else when the icon image starts and finishes loading. That image load
 * goes through the fragment's image request queue and is sized to the card ad icon dimension.
 */
package com.zenralix.parallel;

import android.text.TextUtils;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.utility.ImageLoadCallback;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.List;

final class HomeAdLoadCallback implements AdLoadCallback {
    final HomeFragment homeFragment;

    HomeAdLoadCallback(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public final void onClick2(AdError2 adError2) {
        if (adError2 != null) {
            StringBuilder sb = new StringBuilder("native card ad load error");
            sb.append(adError2.toString());
        }
    }

    @Override
    public final void onLoaded2(List<NativeAd> ads) {
        // A null or empty list leaves the current card ad untouched.
        if (ads == null || ads.size() <= 0) return;
        // The outgoing card ad has its listeners cleared before the reference is overwritten.
        if (this.homeFragment.cardAd != null) {
            this.homeFragment.cardAd.clearListeners();
        }
        this.homeFragment.cardAd = ads.get(0);
        // A null first entry still replaces the old ad, leaving cardAd null and triggering no
        // refresh.
        if (this.homeFragment.cardAd == null) return;
        this.homeFragment.cardAd.getExtras().putBoolean("animation", true);
        if (TextUtils.isEmpty(this.homeFragment.cardAd.getIcon().getUrl())) {
            this.homeFragment.updateAdItems();
            return;
        }
        // On this path updateAdItems runs twice, once when the icon load starts and again when it
        // finishes, so the ad items are refreshed both before and after the icon arrives.
        ViewUtils.loadImage(this.homeFragment.imageRequests, ViewUtils.buildImageRequest(this.homeFragment.cardAd.getIcon().getUrl(), new ImageLoadCallback() {
            @Override
            public final void onStart() {
                HomeAdLoadCallback.this.homeFragment.updateAdItems();
            }
            @Override
            public final void onFinish() {
                HomeAdLoadCallback.this.homeFragment.updateAdItems();
            }
        }, this.homeFragment.getResources().getDimensionPixelSize(R.dimen.home_card_ad_icon_size)));
    }
}
