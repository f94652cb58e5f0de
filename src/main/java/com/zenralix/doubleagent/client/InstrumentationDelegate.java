/*
 * Wraps an existing Instrumentation, forwards calls to it, and lets registered callbacks observe
 * or intercept activity and application lifecycle events around those calls. One shared instance
 * is made by buildInstrumentation and read back through getInstance; building again moves the
 * callback set onto the new wrapper. For create, destroy, new-intent, pause, resume and
 * application-create, callbacks run both before and after the forwarded call; for start and stop
 * they run only after it. newActivity lets a callback supply the Activity in place of the wrapped
 * instance. Callbacks are iterated while holding the set's lock, and any Exception they throw is
 * swallowed.
 */
package com.zenralix.doubleagent.client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;

/**
 * getInstance returns null until buildInstrumentation has run at least once, so callers that
 * register callbacks must build first.
 */
public class InstrumentationDelegate extends Instrumentation {
    /**
     * Wrapped instrumentation that receives every forwarded call; set once in the constructor and
     * never changed.
     */
    private Instrumentation mProxy;
    /**
     * Registered callbacks, also used as the lock for both registration and iteration. It becomes
     * null only on a wrapper that buildInstrumentation has replaced, which is why every access
     * checks for null first. Being a HashSet, adding the same callback twice keeps one entry, and
     * iteration order is not registration order.
     */
    private HashSet<ActivityCallback> callbacks;

    /**
     * Volatile together with the synchronized static accessors, so a thread calling getInstance
     * sees the wrapper most recently stored by buildInstrumentation.
     */
    private static volatile InstrumentationDelegate _instance;

    public static synchronized InstrumentationDelegate getInstance() {
        return _instance;
    }

    /**
     * Wraps parent in a new instance and makes it the shared one. If an instance already existed,
     * its callback set is handed over, so registrations survive a rebuild. For example, with
     * wrapper A holding two callbacks, building B gives B the same two-entry set and leaves A with
     * null.
     */
    public static synchronized void buildInstrumentation(Instrumentation parent) {
        InstrumentationDelegate instance = new InstrumentationDelegate(parent);
        if (_instance != null) {
            // The empty set created by the constructor is discarded in favour of the existing one.
            instance.callbacks = _instance.callbacks;
            // After this, add and remove on the old wrapper are no-ops, and its lifecycle methods
            // only forward without firing callbacks.
            _instance.callbacks = null;
        }

        _instance = instance;
    }

    /**
     * Private, so instances come only from buildInstrumentation. Each new instance starts with an
     * empty set.
     */
    private InstrumentationDelegate(Instrumentation parent) {
        mProxy = parent;
        callbacks = new HashSet<ActivityCallback>();
    }

    /**
     * Locks the set so a registration cannot interleave with a lifecycle loop running on another
     * thread. Does nothing on a wrapper that has been replaced.
     */
    public void addActivityCallback(ActivityCallback callback) {
        if (null != callbacks) {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }
    }

    public void removeActivityCallback(ActivityCallback callback) {
        if (null != callbacks) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Monitors live on the wrapped instance, so add, check, wait and remove all forward to it
     * consistently.
     */
    public void addMonitor(ActivityMonitor monitor) {
        mProxy.addMonitor(monitor);
    }

    public ActivityMonitor addMonitor(IntentFilter filter, ActivityResult result, boolean block) {
        return mProxy.addMonitor(filter, result, block);
    }

    public ActivityMonitor addMonitor(String cls, ActivityResult result, boolean block) {
        return mProxy.addMonitor(cls, result, block);
    }

    /**
     * Runs every before-hook, then the wrapped onCreate, then every after-hook. If the wrapped
     * call throws, the exception propagates and the after-hooks are skipped.
     */
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    // A throwing callback is skipped and the remaining callbacks, plus the real
                    // call, still run. Errors that are not Exceptions are not caught.
                    try {
                        callback.OnActivityCreate(activity, icicle);
                    } catch (Exception ignored) {}
                }
            }
        }


        // The real lifecycle dispatch happens here. Before-hooks therefore see the activity before
        // its onCreate has run, and after-hooks see it once onCreate has returned.
        mProxy.callActivityOnCreate(activity, icicle);

        // The field is read again here, so if the wrapper was replaced during the forwarded call,
        // the after-hooks are skipped.
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterCreate(activity, icicle);
                    } catch (Exception ignored) { }
                }
            }
        }
    }

    /**
     * Same before, forward, after pattern as create, applied to destruction.
     */
    public void callActivityOnDestroy(Activity activity) {
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityDestroy(activity);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        mProxy.callActivityOnDestroy(activity);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterDestroy(activity);
                    } catch (Exception ignored) {}
                }
            }
        }

    }

    /**
     * Hooks wrap delivery of a new intent to an already running activity; both hook kinds receive
     * the same Intent object.
     */
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityNewIntent(activity, intent);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        mProxy.callActivityOnNewIntent(activity, intent);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterNewIntent(activity, intent);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Pause follows the same before, forward, after sequence.
     */
    public void callActivityOnPause(Activity activity) {
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityPause(activity);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        mProxy.callActivityOnPause(activity);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterPause(activity);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Post-create, restart and restore-state are forwarded without any callbacks.
     */
    public void callActivityOnPostCreate(Activity activity, Bundle icicle) {
        mProxy.callActivityOnPostCreate(activity, icicle);
    }

    public void callActivityOnRestart(Activity activity) {
        mProxy.callActivityOnRestart(activity);
    }

    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        mProxy.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }

    /**
     * Resume follows the same before, forward, after sequence.
     */
    public void callActivityOnResume(Activity activity) {
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityResume(activity);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        mProxy.callActivityOnResume(activity);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterResume(activity);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        mProxy.callActivityOnSaveInstanceState(activity, outState);
    }

    /**
     * Start has no before-hook; callbacks are notified only after the wrapped call returns.
     */
    public void callActivityOnStart(Activity activity) {

        mProxy.callActivityOnStart(activity);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterStart(activity);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Like start, stop fires only after-hooks.
     */
    public void callActivityOnStop(Activity activity) {
        mProxy.callActivityOnStop(activity);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnActivityAfterStop(activity);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    public void callActivityOnUserLeaving(Activity activity) {
        mProxy.callActivityOnUserLeaving(activity);
    }

    /**
     * Application creation gets the same before and after hooks as activities, through the
     * OnApplication methods.
     */
    public void callApplicationOnCreate(Application app) {
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnApplicationCreate(app);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        mProxy.callApplicationOnCreate(app);

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        callback.OnApplicationAfterCreate(app);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * From here down, apart from newActivity by class name and onException, methods are plain
     * pass-throughs to the wrapped instance.
     */
    public boolean checkMonitorHit(ActivityMonitor monitor, int minHits) {
        return mProxy.checkMonitorHit(monitor, minHits);
    }

    public void endPerformanceSnapshot() {
        mProxy.endPerformanceSnapshot();
    }

    public void finish(int resultCode, Bundle results) {
        mProxy.finish(resultCode, results);
    }

    public Bundle getAllocCounts() {
        return mProxy.getAllocCounts();
    }

    public Bundle getBinderCounts() {
        return mProxy.getBinderCounts();
    }

    public ComponentName getComponentName() {
        return mProxy.getComponentName();
    }

    public Context getContext() {
        return mProxy.getContext();
    }

    public Context getTargetContext() {
        return mProxy.getTargetContext();
    }

    public boolean invokeContextMenuAction(Activity targetActivity, int id, int flag) {
        return mProxy.invokeContextMenuAction(targetActivity, id, flag);
    }

    public boolean invokeMenuActionSync(Activity targetActivity, int id, int flag) {
        return mProxy.invokeMenuActionSync(targetActivity, id, flag);
    }

    public boolean isProfiling() {
        return mProxy.isProfiling();
    }

    /**
     * This overload, which takes an already resolved class, is forwarded without consulting
     * callbacks.
     */
    public Activity newActivity(Class<?> clazz, Context context, IBinder token, Application application, Intent intent, ActivityInfo info, CharSequence title, Activity parent, String id, Object lastNonConfigurationInstance)
            throws InstantiationException, IllegalAccessException {
        return mProxy.newActivity(clazz, context, token, application, intent, info, title, parent, id, lastNonConfigurationInstance);
    }

    /**
     * Lets callbacks replace activity instantiation. The first callback to return a non-null
     * Activity wins, and the wrapped newActivity is then never called. For example, with callbacks
     * returning null and then X, the result is X. Because HashSet order is unspecified, which of
     * several intercepting callbacks wins is not fixed. A callback that throws is treated like one
     * returning null.
     */
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {

        if (null != callbacks) {
            synchronized (callbacks) {
                for (ActivityCallback callback : callbacks) {
                    try {
                        Activity result = callback.OnNewActivity(className, intent);
                        if (result != null)
                            return result;
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Reached when no callback supplied an activity or the callback set is null.
        return mProxy.newActivity(cl, className, intent);
    }

    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return mProxy.newApplication(cl, className, context);
    }

    public void onCreate(Bundle arguments) {
        mProxy.onCreate(arguments);
    }

    public void onDestroy() {
        mProxy.onDestroy();
    }

    /**
     * Prints the stack trace, then leaves the decision of whether the exception is handled to the
     * wrapped instance's return value.
     */
    public boolean onException(Object obj, Throwable e) {
        e.printStackTrace();
        return mProxy.onException(obj, e);
    }

    public void onStart() {
        mProxy.onStart();
    }

    public void removeMonitor(ActivityMonitor monitor) {
        mProxy.removeMonitor(monitor);
    }

    public void runOnMainSync(Runnable runner) {
        mProxy.runOnMainSync(runner);
    }

    public void sendCharacterSync(int keyCode) {
        mProxy.sendCharacterSync(keyCode);
    }

    public void sendKeyDownUpSync(int key) {
        mProxy.sendKeyDownUpSync(key);
    }

    public void sendKeySync(KeyEvent event) {
        mProxy.sendKeySync(event);
    }

    public void sendPointerSync(MotionEvent event) {
        mProxy.sendPointerSync(event);
    }

    public void sendStatus(int resultCode, Bundle results) {
        mProxy.sendStatus(resultCode, results);
    }

    public void sendStringSync(String text) {
        mProxy.sendStringSync(text);
    }

    public void sendTrackballEventSync(MotionEvent event) {
        mProxy.sendTrackballEventSync(event);
    }

    public void setAutomaticPerformanceSnapshots() {
        mProxy.setAutomaticPerformanceSnapshots();
    }

    public void setInTouchMode(boolean touchMode) {
        mProxy.setInTouchMode(touchMode);
    }

    public void start() {
        mProxy.start();
    }

    public Activity startActivitySync(Intent intent) {
        return mProxy.startActivitySync(intent);
    }

    public void startAllocCounting() {
        mProxy.startAllocCounting();
    }

    public void startPerformanceSnapshot() {
        mProxy.startPerformanceSnapshot();
    }

    public void startProfiling() {
        mProxy.startProfiling();
    }

    public void stopAllocCounting() {
        mProxy.stopAllocCounting();
    }

    public void stopProfiling() {
        mProxy.stopProfiling();
    }

    public void waitForIdle(Runnable recipient) {
        mProxy.waitForIdle(recipient);
    }

    public void waitForIdleSync() {
        mProxy.waitForIdleSync();
    }

    /**
     * Blocks until the wrapped instance reports a hit for the monitor; the timeout variant below
     * forwards its timeout unchanged.
     */
    public Activity waitForMonitor(ActivityMonitor monitor) {
        return mProxy.waitForMonitor(monitor);
    }

    public Activity waitForMonitorWithTimeout(ActivityMonitor monitor, long timeOut) {
        return mProxy.waitForMonitorWithTimeout(monitor, timeOut);
    }

    /**
     * No-op adapter, so a subclass overrides only the hooks it needs. OnNewActivity returns null
     * here, so an unmodified subclass never intercepts activity creation.
     */
    public static class ActivityCallbackImpl implements ActivityCallback {
        public Activity OnNewActivity(String className, Intent intent) {
            return null;
        }

        public void OnActivityCreate(Activity activity, Bundle icicle) {

        }

        public void OnActivityDestroy(Activity activity) {
        }

        public void OnActivityResume(Activity activity) {
        }

        public void OnActivityPause(Activity activity) {

        }

        public void OnActivityNewIntent(Activity activity, Intent intent) {

        }

        @Override
        public void OnApplicationCreate(Application app) {

        }

        @Override
        public void OnActivityAfterCreate(Activity activity, Bundle icicle) {

        }

        @Override
        public void OnActivityAfterDestroy(Activity activity) {

        }

        @Override
        public void OnActivityAfterResume(Activity activity) {

        }

        @Override
        public void OnActivityAfterPause(Activity activity) {

        }

        @Override
        public void OnActivityAfterStart(Activity activity) {

        }

        @Override
        public void OnActivityAfterStop(Activity activity) {

        }

        @Override
        public void OnActivityAfterNewIntent(Activity activity, Intent intent) {

        }

        public void OnApplicationAfterCreate(Application app) {

        }
    }

    /**
     * Hooks without After in their name run before the wrapped call, and those with After run once
     * it returns. Start and stop have only After hooks. A non-null return from OnNewActivity
     * replaces normal activity instantiation.
     */
    public interface ActivityCallback {
        Activity OnNewActivity(String className, Intent intent);

        void OnActivityCreate(Activity activity, Bundle icicle);

        void OnActivityDestroy(Activity activity);

        void OnActivityResume(Activity activity);

        void OnActivityPause(Activity activity);

        void OnActivityNewIntent(Activity activity, Intent intent);

        void OnApplicationCreate(Application app);

        void OnActivityAfterCreate(Activity activity, Bundle icicle);

        void OnActivityAfterDestroy(Activity activity);

        void OnActivityAfterResume(Activity activity);

        void OnActivityAfterPause(Activity activity);

        void OnActivityAfterStart(Activity activity);

        void OnActivityAfterStop(Activity activity);

        void OnActivityAfterNewIntent(Activity activity, Intent intent);

        void OnApplicationAfterCreate(Application app);
    }
}
