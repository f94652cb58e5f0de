/*
 * Watches the app's activities and ends the process some time after the last one stops. init
 * registers lifecycle callbacks that keep a set of started activities and report its size to every
 * static listener on each start and stop. When the set empties, exitCheck is posted 5 s later on
 * the main looper. It exits if the process is not foreground by its oom_adj and a fixed package is
 * not the top task; otherwise it re-posts itself every 5 s. Starting any activity clears the
 * handler's pending messages, which cancels the check. Nothing is tracked until init runs.
 */
package com.zenralix.parallel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ForegroundMonitor {
	public interface ForegroundListener {
		void onActivityCountChanged(int count);
	}

	/**
	 * isForegroundProcess reads the first line of this process's oom_adj file and treats a value
	 * of 0 or below as foreground. Any read or parse failure counts as background.
	 */
	private static File oomAdjFile = new File("/proc/self/oom_adj");
	private static boolean isForegroundProcess() {
	    boolean result = false;
        try {
            BufferedReader br = new BufferedReader(new FileReader(oomAdjFile));
            String adjStr = br.readLine();
            br.close();
            int adj = Integer.parseInt(adjStr);
            result = adj <= 0;
        } catch (Exception e) {
            // ignore
        }
        return  result;
	}

	/**
	 * Static so listeners can be added before init. The set ignores duplicates, and each listener
	 * is called with the current count, not the change.
	 */
	private static Set<ForegroundListener> listeners = new HashSet<ForegroundListener>();

	@SuppressLint("StaticFieldLeak")
    private static ForegroundMonitor instance;

    /**
     * Created lazily on the main looper by whichever path needs it first, so exitCheck always runs
     * on the main thread.
     */
    private Handler handler = null;
    private final HashSet<Activity> startedActivities = new HashSet<Activity>();

    // Exits the process once it is neither in the foreground nor on top; otherwise checks again later.
    private Runnable exitCheck = new Runnable() {
		@Override
		public final void run() {
		    if (!isForegroundProcess() && !ForegroundMonitor.this.isAppOnTop()) {
				System.runFinalization();
				System.exit(0);
			} else {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Clearing before re-posting leaves exactly one pending check on this handler.
                handler.removeCallbacksAndMessages(null);
				handler.postDelayed(exitCheck, 5000);
			}
		}
	};
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // A started activity cancels any exit check still waiting.
            handler.removeCallbacksAndMessages(null);
            startedActivities.add(activity);

            if (listeners.size() > 0) {
                for (ForegroundListener l : listeners) {
                    l.onActivityCountChanged(instance != null ? instance.startedActivities.size() : 0);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities.remove(activity);
            if (listeners.size() > 0) {
                for (ForegroundListener l : listeners) {
                    l.onActivityCountChanged(instance != null ? instance.startedActivities.size() : 0);
                }
            }
            // Only the transition to zero started activities schedules the first exit check.
            if (startedActivities.size() == 0) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.postDelayed(exitCheck, 5000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private Application application;

    private ActivityManager activityManager;

    private boolean isAppOnTop() {
        try {
            // Looks at the single top task and compares its top activity's package with a fixed
            // name. Any failure, such as the call being refused, counts as not on top.
            List<ActivityManager.RunningTaskInfo> recentTaskInfoList = activityManager.getRunningTasks(1);
            if (recentTaskInfoList.size() == 1 && TextUtils.equals(recentTaskInfoList.get(0).topActivity.getPackageName(), "com.vapp.aide.intl")) {
                return true;
            }
        }catch (Exception e){}
        return  false;
    }

    private ForegroundMonitor(Application application){
	    this.application = application;
        activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls register the callbacks only
     * once. Later calls ignore their argument.
     */
    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new ForegroundMonitor(application);
            instance.application.registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
        }
    }
    public static void addListener(ForegroundListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ForegroundListener listener) {
        if(listeners != null) {
            listeners.remove(listener);
        }
	}
}
