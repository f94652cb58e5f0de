package com.zenralix.parallel.ui.cleaner;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.MemoryMonitor;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.utility.ViewUtils;

/**
 * Called on the CleanTask thread. Each callback posts its view work to contentView so it runs on
 * the UI thread, and skips it once the activity is finishing.
 */
final class CleanAssistantActivity$10 implements CleanAssistantActivity.CleanProgressListener {
    final CleanAssistantActivity activity;

    CleanAssistantActivity$10(CleanAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        final CleanAssistantActivity$10 owner = this;
        if (!activity.isFinishing())
        {
            this.activity.contentView.post(new Runnable() {

                @Override
                public final void run() {
                    MemoryMonitor memoryMonitor = new MemoryMonitor(DAApp.getInstance());
                    // Memory in use at the start. It is posted before onComplete's runnable, so it
                    // is set by the time the percentage is computed.
                    owner.activity.totalMemory = memoryMonitor.getTotalMemory() - memoryMonitor.getAvailMemory();
                    owner.activity.resultIcon.setImageResource(2130837703);
                    owner.activity.titleView.setText(2131230864);
                    owner.activity.subtitleView.setText(null);
                }
            });
        }

    }

    @Override
    public final void onPsPackageKilled(String packageName) {
        final CleanAssistantActivity$10 owner = this;
        final String pkg = packageName;
        if (!activity.isFinishing()){
            activity.contentView.post(new Runnable() {

                @Override
                public final void run() {
                    CharSequence appName = ViewUtils.getAppLabel(ViewUtils.getPackageInfo(owner.activity, pkg));
                    owner.activity.subtitleView.setText(appName);
                }
            });
        }
    }

    @Override
    public final void onPsMemoryReleased(long releaseMemory, boolean needWhiteListPrompt) {
        final CleanAssistantActivity$10 owner = this;
        final long release = releaseMemory;
        final boolean b = needWhiteListPrompt;
        if (!activity.isFinishing()){
            activity.contentView.post(new Runnable() {

                @Override
                public final void run() {
                    // Stored for the result screen's arguments.
                    owner.activity.cleanedPsMemory = release;
                    owner.activity.needPromptWhiteList = b;
                    String desc = Formatter.formatFileSize(DAApp.getInstance(), release);
                }
            });
        }

    }

    @Override
    public final void onSystemStart() {
        final CleanAssistantActivity$10 owner = this;
        if (!activity.isFinishing()){
            activity.contentView.post(new CleanAssistantActivity$10$4(owner));
        }

    }

    @Override
    public final void onSystemPackageKilled(String packageName) {
        final CleanAssistantActivity$10 owner = this;
        final String pkg = packageName;
        if (!activity.isFinishing()){
            activity.contentView.post(new Runnable() {

                @Override
                public final void run() {
                    CharSequence appName = ViewUtils.getAppLabel(ViewUtils.getPackageInfo(owner.activity, pkg));
                    owner.activity.subtitleView.setText(appName);
                }
            });
        }
    }

    @Override
    public final void onComplete(long releaseMemory) {
        final CleanAssistantActivity$10 owner = this;
        final long release = releaseMemory;
        if (!activity.isFinishing()){
            activity.contentView.post(new Runnable() {

                @Override
                public final void run() {
                    // The task has made its last call, so it is detached here.
                    if (owner.activity.cleanTask != null) {
                        owner.activity.cleanTask.setListener(null);
                    }
                    owner.activity.cleanedSystemMemory = release;
                    owner.activity.cleanDone = true;
                    // When the ad step is not done, the result waits for the ad callback or the
                    // timeout.
                    if (owner.activity.adDone)
                    {
                        LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix" +
                                ".parallel.intl.ACTION_CLEAN_COMPLETED"));
                        // Percentage of in-use memory freed, never below 5: freeing 150 MB of 1000
                        // MB gives 15, while 20 MB gives 2, which is raised to 5.
                        CleanResultActivity.launch(owner.activity, Math.max((int) ((owner.activity.cleanedSystemMemory + owner.activity
                                .cleanedPsMemory) / (double) owner.activity.totalMemory * 100), 5), owner
                                .activity.cleanedPsMemory, owner.activity.cleanedSystemMemory, owner
                                .activity.needPromptWhiteList);
                        // The result screen is launched first; this screen then fades out over 400
                        // ms and finishes.
                        final ObjectAnimator animator = ObjectAnimator.ofFloat(owner.activity.contentView, View.ALPHA, 1, 0)
                                .setDuration(400);
                        animator.setInterpolator(owner.activity.interpolator);
                        animator.addListener(new CleanAssistantActivity$8(owner.activity,animator));
                        animator.start();
                    }
                }
            });
        }

    }
}
