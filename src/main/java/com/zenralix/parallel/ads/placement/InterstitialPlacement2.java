/*
 * Interstitial placement for page 14 that decides whether an interstitial may be shown, records
 * when one was shown, and serves a splash bitmap. isCacheAvailable compares the current time with
 * last-show times stored in ConfigPreferences for interstitial, unlock, application and offer ads,
 * so each kind keeps its distance from the others. getSplashBitmap returns the bitmap cached under
 * the saved splash URL at once. Meanwhile a background thread compares that URL with the policy's
 * start-up URL and posts a SplashImageLoadTask to replace the image. The new image is kept until
 * getExpireMillis.
 */
package com.zenralix.parallel.ads.placement;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.SPConstant;
import com.zenralix.parallel.utility.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class InterstitialPlacement2 extends PlacementLoader {
    public InterstitialPlacement2(Context context) {
        super(context, 14);
    }

    /**
     * Parses the policy's expire time as a 14-digit yyyyMMddHHmmss number in the device's time
     * zone and returns it as epoch millis. A missing policy or a parse failure gives 0.
     */
    final long getExpireMillis() {
        if (getPlacementPolicy() == null) {
            return 0;
        }
        long result = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            result = format.parse(String.valueOf(getPlacementPolicy().getExpireTime())).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public final void markShown() {
        // Stores the current wall-clock time, which isCacheAvailable later compares with the
        // placement interval.
        ConfigPreferences.getInstance().putLong2("interstitial_ad_last_show_time", System.currentTimeMillis());
    }

    @Override
    public final boolean isCacheAvailable() {
        boolean isShow;

        // A show needs an unexpired ad policy and an enabled placement policy. Without both the
        // result is false.
        if (getAdPolicy() != null && !getAdPolicy().isExpired() && getPlacementPolicy() != null && getPlacementPolicy().isEnable()) {
            // Math.abs keeps the gap positive even if the clock moved back. For example, with an
            // interval of 5 the last interstitial must be more than 300000 ms ago.
            if (getPlacementPolicy() != null && Math.abs(System.currentTimeMillis() - ConfigPreferences.getInstance().getLongWithDefault("interstitial_ad_last_show_time")) > (getPlacementPolicy() != null ? TimeUnit.MINUTES.toMillis(getPlacementPolicy().getInterval()) : 0)) {
                isShow = true;
            } else {
                isShow = false;
            }
            // Any of the other three ad kinds blocks the show if it appeared within
            // getAdsIntervalMillis of now. Once isShow is false, the remaining checks are skipped.
            if (isShow && Math.abs(System.currentTimeMillis() - ConfigPreferences.getInstance().getLongWithDefault("unlock_ad_last_show_time")) <= getAdsIntervalMillis()) {
                isShow = false;
            }
            if (isShow && Math.abs(System.currentTimeMillis() - ConfigPreferences.getInstance().getLongWithDefault("application_ad_last_show_time")) <= getAdsIntervalMillis()) {
                isShow = false;
            }
            if (isShow && Math.abs(System.currentTimeMillis() - ConfigPreferences.getInstance().getLongWithDefault(SPConstant.LAST_OFFER_SHOW_TIME)) <= getAdsIntervalMillis()) {
                isShow = false;
            }
            if (!isShow) {
                return isShow;
            }

            // After the spacing checks pass, the user's installed packages decide. A null or empty
            // list still allows the show.
            String[] all = PackageClient.getInstance(DAApp.getInstance()).getPackagesForUser(DAApp.getInstance().getMdServerFlag());
            if (all != null && all.length != 0) {
                // When GMS packages are hidden from home, they are removed first. A user whose
                // only packages are GMS ones therefore gets false.
                if (!ConfigPreferences.getInstance().getBooleanWithDefault("show_gms_packages_in_home")) {
                    List<String> all2 = new ArrayList<>(all.length);
                    for (String packageName : all) {
                        all2.add(packageName);
                    }
                    all2.removeAll(AppWhiteLists.gmsPackages);
                    if (all2.size() <= 0) {
                        return false;
                    }
                    return true;
                }
                // all.length was already checked to be non-zero, so this branch returns true.
                if (all.length <= 0) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Null when no placement policy is loaded.
     */
    public final PlacementManager.AreaRule getAreaRule() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getAreas() : null;
    }

    public final Bitmap getSplashBitmap() {
        final InterstitialPlacement2 interstitialPlacement2 = this;
        // The refresh runs on a new thread. Its outcome only affects later calls, because this
        // call returns whatever is cached now.
        new Thread() {
            @Override
            public final void run() {
                String url;
                if (interstitialPlacement2.getPlacementPolicy() != null) {
                    url = interstitialPlacement2.getPlacementPolicy().getInfo().getStartUp();
                } else {
                    url = "";
                }
                if (!TextUtils.isEmpty(url)) {
                    String oldUrl = ConfigPreferences.getInstance().getStringWithDefault("Splash_Url");
                    // The image is reloaded when the start-up URL changed or its bitmap has left
                    // the ViewUtils cache. The new URL is saved first, and the old one is passed
                    // on so its bitmap can be dropped.
                    if (!TextUtils.equals(url, oldUrl) || ViewUtils.getInstance().getBitmap(url) == null) {
                        ConfigPreferences.getInstance().putString2("Splash_Url", url);
                        try {
                            // Loading is posted to the placement's handler instead of running on
                            // this thread.
                            interstitialPlacement2.getHandler().post(new SplashImageLoadTask(interstitialPlacement2, url, oldUrl));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
        // The thread may or may not have saved a new URL yet. The cached bitmap for whichever URL
        // is stored is returned, and a missing bitmap or any error gives null.
        String imageUrl = null;
        try {
            imageUrl = ConfigPreferences.getInstance().getStringWithDefault("Splash_Url");
            if (!TextUtils.isEmpty(imageUrl)) {
                Bitmap mBitmap = ViewUtils.getInstance().getBitmap(imageUrl);
                if (mBitmap != null) {
                    return mBitmap;
                }
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }
}
