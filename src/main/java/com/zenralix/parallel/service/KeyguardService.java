/*
 * Decides when to put a lock confirmation screen in front of the user. A screen-off receiver arms
 * requireLock from the pattern switcher preference, and requestLock sets it directly. resumeLock
 * checks whether one of a fixed list of activities is already on top and, if not, launches
 * KeyguardConfirmActivity in a new task. The static helpers reach the running instance through a
 * soft reference; when none is alive, they start the service with an action intent that
 * onStartCommand handles.
 */
package com.zenralix.parallel.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.receiver.DynamicReceiver;
import com.zenralix.parallel.ui.cleaner.CleanAssistantActivity;
import com.zenralix.parallel.ui.cleaner.CleanResultActivity;
import com.zenralix.parallel.ui.install.GooglePlayForwardActivity;
import com.zenralix.parallel.ui.keyguard.KeyguardConfirmActivity;
import com.zenralix.parallel.ui.tour.GestureGuideActivity;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public final class KeyguardService extends Service {
    private static final String ACTION_RESUME = "activity_resume";
    private static final String ACTION_LOCK = "lock";
    /**
     * Set in onCreate and cleared in onDestroy. As a soft reference, get() can also return null
     * under memory pressure, and the callers treat that the same as no instance.
     */
    private static SoftReference<KeyguardService> instanceRef;
    /**
     * Activities whose presence at the top of the task counts as the lock already being visible,
     * so no second confirmation screen is started.
     */
    private ArrayList<ComponentName> lockActivities = new ArrayList<ComponentName>();
    private ActivityManager activityManager;
    private ScreenOffReceiver screenOffReceiver;
    /**
     * Armed on screen off or by requestLock; showLockIfNeeded reads it but does not clear it.
     */
    private boolean requireLock;

    /**
     * Exceptions from starting the service are swallowed, so the caller gets no signal of failure.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, KeyguardService.class);
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, KeyguardService.class);
            context.stopService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Calls the live instance directly when one exists. Otherwise the ACTION_RESUME intent starts
     * the service, and the check runs in onStartCommand after onCreate.
     */
    public static void resumeLock(Context context) {
        KeyguardService keyguardService = null;
        if (instanceRef != null) keyguardService = instanceRef.get();
        if (keyguardService != null) {
            keyguardService.showLockIfNeeded();
        } else {
            Intent intent = new Intent(context, KeyguardService.class);
            intent.setAction(ACTION_RESUME);
            context.startService(intent);
        }
    }

    /**
     * Follows the same pattern as resumeLock: it sets the flag on the live instance, or carries
     * who and require as extras for onStartCommand.
     */
    public static void requestLock(Context context, String who, boolean require) {
        KeyguardService keyguardService = null;
        if (instanceRef != null) keyguardService = instanceRef.get();
        if (keyguardService != null) {
            keyguardService.requireLock = require;
        } else {
            Intent intent = new Intent(context, KeyguardService.class);
            intent.setAction(ACTION_LOCK);
            intent.putExtra("who", who);
            intent.putExtra("requireLock", require);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        lockActivities.add(new ComponentName(this, KeyguardConfirmActivity.class));
        lockActivities.add(new ComponentName(this, GestureGuideActivity.class));
        lockActivities.add(new ComponentName(this, CleanAssistantActivity.class));
        lockActivities.add(new ComponentName(this, CleanResultActivity.class));
        lockActivities.add(new ComponentName(this, GooglePlayForwardActivity.class));
        lockActivities.add(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.QQLSActivity"));
        lockActivities.add(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity"));
        screenOffReceiver = new ScreenOffReceiver();
        // Registration goes through the DynamicReceiver base with the filter from
        // createIntentFilter; onDestroy undoes it with unregisterReceiver on this service.
        screenOffReceiver.register(this);
        // Published only after the activity list and the receiver have been set up.
        instanceRef = new SoftReference<KeyguardService>(this);
    }

    @Override
    public void onDestroy() {
        instanceRef = null;
        unregisterReceiver(screenOffReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (TextUtils.equals(intent.getAction(), ACTION_RESUME)) {
                showLockIfNeeded();
            } else if (TextUtils.equals(intent.getAction(), ACTION_LOCK)) {
                intent.getStringExtra("who");
                requireLock = intent.getBooleanExtra("requireLock", false);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // the intent may arrive null; the null check above covers that.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs two checks in order: first the top task from the list ProcessClient returns for
     * getMdServerFlag(), then the system's own top task. If either shows a listed activity, the
     * launch is suppressed. Otherwise the confirmation activity is started in a new task.
     */
    private void showLockIfNeeded() {
        if (requireLock) {
            boolean lockVisible = false;

            ProcessClient processClient = ProcessClient.getInstance(this);
            List<ActivityManager.RunningTaskInfo> runningTasks = processClient.getRunningTasks(DAApp.getInstance().getMdServerFlag());

            if (runningTasks != null && !runningTasks.isEmpty()) {
                ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
                // ComponentName equality compares package and class names, so entries built from
                // this context match the running activities.
                if (lockActivities.contains(topTask.topActivity)) {
                    lockVisible = true;
                }
            }

            // Fall back to the system task list
            if (!lockVisible) {
                // Asks for a single task, since only the top entry is inspected.
                runningTasks = activityManager.getRunningTasks(1);
                if (runningTasks != null && !runningTasks.isEmpty()) {
                    ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
                    lockVisible = lockActivities.contains(topTask.topActivity);
                }
            }

            if (!lockVisible) {
                Intent intent = KeyguardConfirmActivity.createIntent(this);
                // NEW_TASK is required when a Service starts an activity, because a service has no
                // task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Read at every screen off, so a change to the preference takes effect at the next one.
     */
    public static boolean isPatternSwitcherEnabled() {
        return ConfigPreferences.getInstance().getBooleanWithDefault("pattern_switcher");
    }

    /**
     * An inner class, so it can write the enclosing service's requireLock through owner.
     */
    public final class ScreenOffReceiver extends DynamicReceiver {
        private KeyguardService owner;

        public ScreenOffReceiver() {
            owner = KeyguardService.this;
        }

        @Override
        protected IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                // Re-arms the lock on each screen off when the switcher preference is on, and
                // disarms it when it is off.
                owner.requireLock = KeyguardService.isPatternSwitcherEnabled();
            }
        }
    }
}
