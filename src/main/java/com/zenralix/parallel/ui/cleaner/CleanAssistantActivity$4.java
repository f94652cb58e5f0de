package com.zenralix.parallel.ui.cleaner;

import android.content.Intent;
import android.animation.ObjectAnimator;
import android.view.View;

import com.zenralix.parallel.ipc.LocalBroadcastClient;

/**
 * Ad timeout. If the clean is finished but the ad is not, it shows the result without the ad and
 * sets resultShown so a late ad callback does not show it a second time. If the clean is not
 * finished, it does nothing.
 */
final class CleanAssistantActivity$4 implements Runnable {

    private CleanAssistantActivity activity;

    CleanAssistantActivity$4(CleanAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.cleanDone && !activity.adDone) {
            activity.resultShown = true;
            LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix" +
                    ".parallel.intl.ACTION_CLEAN_COMPLETED"));
            CleanResultActivity.launch(activity, Math.max((int) ((activity.cleanedSystemMemory + activity
                    .cleanedPsMemory) / (double) activity.totalMemory * 100), 5),activity.cleanedPsMemory,activity.cleanedSystemMemory,activity.needPromptWhiteList);
            final ObjectAnimator animator = ObjectAnimator.ofFloat
                    (activity.contentView, View.ALPHA, 1,
                    0).setDuration(400);
            animator.setInterpolator(activity.interpolator);
            animator.addListener(new CleanAssistantActivity$8
                    (activity,
                            animator));
            animator.start();
        }
    }
}
