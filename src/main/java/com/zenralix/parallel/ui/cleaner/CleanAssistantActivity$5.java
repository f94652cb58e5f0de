package com.zenralix.parallel.ui.cleaner;

import android.content.Intent;
import android.animation.ObjectAnimator;
import android.view.View;

import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.utility.MemoryCache;

import java.util.List;

/**
 * Ad load callbacks. On success, the first ad and the loader are stored in MemoryCache under fixed
 * keys.
 */
final class CleanAssistantActivity$5 implements AdLoadCallback {

    private CleanAssistantActivity activity;

    CleanAssistantActivity$5(CleanAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded2(List<NativeAd> ads) {
        // A null or empty list leaves adDone false, and the timeout then decides.
        if (ads != null && ads.size() > 0) {
            MemoryCache.getInstance().put("clean_assistant_ad_key", ads.get(0));
            MemoryCache.getInstance().put("clean_assistant_placement_key", activity.placementLoader);
            StringBuilder builder = new StringBuilder();
            builder.append("request clean up ad successed . ad title : ").append(ads.get(0).getTitle
                    ());
            activity.adDone = true;
            // Shows the result only if the clean finished first and the timeout has not already
            // shown it.
            if (activity.cleanDone && !activity.resultShown) {
                showResult();
            }
        }
    }

    @Override
    public void onClick2(AdError2 error2) {
        // The ad step is completed whatever the AdError2 holds.
        activity.adDone = true;
        if (activity.cleanDone && !activity.resultShown) {
            showResult();
        }
    }

    /**
     * Same result path as onComplete: broadcast, launch with a minimum of 5 percent, then fade out
     * and finish.
     */
    private void showResult() {
        LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix.parallel.intl.ACTION_CLEAN_COMPLETED"));
        CleanResultActivity.launch(activity, Math.max((int) ((activity.cleanedPsMemory + activity
                .cleanedSystemMemory) / (double) activity.totalMemory * 100), 5), activity.cleanedPsMemory, activity
                .cleanedSystemMemory, activity.needPromptWhiteList);
        final ObjectAnimator animator = ObjectAnimator.ofFloat(activity.contentView, View.ALPHA, 1, 0)
                .setDuration(400);
        animator.setInterpolator(activity.interpolator);
        animator.addListener(new CleanAssistantActivity$8(activity,animator));
        animator.start();
    }
}
