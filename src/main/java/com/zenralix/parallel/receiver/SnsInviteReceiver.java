/*
 * Records each launch of a parallel package, and when a Facebook or Twitter activity resumes after
 * its stored launch count reaches 4, schedules an invite screen to open 3 seconds later. Pausing
 * that activity removes the pending task, so the invite appears only if the activity stays in
 * front for the whole delay. Running a task sets the stored count to -1, which keeps later resumes
 * below the threshold. The tasks run on a static main-thread handler.
 */
package com.zenralix.parallel.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ui.share.SNSInviteActivity;
import com.zenralix.parallel.utility.AppUsageTracker;
import com.zenralix.parallel.utility.ConfigPreferences;

public final class SnsInviteReceiver extends DynamicReceiver {

    /**
     * Static and bound to the main looper, so tasks always run on the UI thread whichever thread
     * delivers the broadcast.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    protected final IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter("ACTION_ON_PARALLEL_PACKAGE_LAUNCH");
        intentFilter.addAction("com.zenralix.parallel.ACTION_ON_ACTIVITY_RESUMED");
        intentFilter.addAction("com.zenralix.parallel.ACTION_ON_ACTIVITY_PAUSED");
        return intentFilter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.equals(action, "ACTION_ON_PARALLEL_PACKAGE_LAUNCH")) {
            final String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
            final boolean isAlreadyRunning = intent.getBooleanExtra("EXTRA_IS_ALREADY_RUNNING", false);
            AppUsageTracker.getInstance().recordLaunch(packageName, System.currentTimeMillis());
        } else if (TextUtils.equals(action, "com.zenralix.parallel.ACTION_ON_ACTIVITY_RESUMED")) {
            final ComponentName componentName = intent.getParcelableExtra("EXTRA_COMPONENT_NAME");
            if (componentName.equals(SNSInviteActivity.FACEBOOK_COMPONENT)) {
                final int count = ConfigPreferences.getInstance().getIntWithDefault("facebook_launch_count");
                // An invite is offered only from the fourth counted launch on; a count of -1,
                // written after a shown invite, stays below this.
                if (count >= 4) {
                    mainHandler.postDelayed(facebookTask, 3000);
                }
            } else if (componentName.equals(SNSInviteActivity.TWITTER_COMPONENT)) {
                final int count = ConfigPreferences.getInstance().getIntWithDefault("twitter_launch_count");
                if (count >= 4) {
                    mainHandler.postDelayed(twitterTask, 3000);
                }
            }
        } else if (TextUtils.equals(action, "com.zenralix.parallel.ACTION_ON_ACTIVITY_PAUSED")) {
            final ComponentName componentName = intent.getParcelableExtra("EXTRA_COMPONENT_NAME");
            if (componentName.equals(SNSInviteActivity.FACEBOOK_COMPONENT)) {
                // Leaving the activity before the 3-second delay ends removes the pending invite.
                mainHandler.removeCallbacks(facebookTask);
            } else if (componentName.equals(SNSInviteActivity.TWITTER_COMPONENT)) {
                mainHandler.removeCallbacks(twitterTask);
            }
        }
    }

    /**
     * Drops any duplicate post left by repeated resumes, stores -1 so this invite is not offered
     * again, then opens the invite for the Facebook package.
     */
    private Runnable facebookTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(facebookTask);
            ConfigPreferences.getInstance().putInt2("facebook_launch_count", -1);
            SNSInviteActivity.start(DAApp.getInstance(), "com.facebook.katana");
        }
    };

    /**
     * Works like the Facebook task, using the Twitter count key and the Twitter package.
     */
    private Runnable twitterTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(twitterTask);
            ConfigPreferences.getInstance().putInt2("twitter_launch_count", -1);
            SNSInviteActivity.start(DAApp.getInstance(), "com.twitter.android");
        }
    };

}
