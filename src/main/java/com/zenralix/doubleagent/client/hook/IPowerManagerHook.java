/*
 * Intercepts calls to the "power" system service to rewrite wake-lock arguments and, when the
 * restrictWakeLock capability is on, to release wake locks held too long while the screen is off.
 * registerMethodHooks maps method names to the inner handlers. AcquireWakeLock stamps each lock
 * token with its acquire time in a weak map, and ReleaseWakeLock sets the stamp to 0. A
 * main-looper runnable, first scheduled on screen-off, releases tokens whose stamp is more than a
 * minute old and sets them to 0. A later release from the app for a token already at 0 is then
 * answered with a null result. The monitor fields are created only when the capability is on, and
 * the handlers touch them only under that same flag.
 */
package com.zenralix.doubleagent.client.hook;

import Reflection.android.os.IPowerManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.WorkSource;

import com.zenralix.doubleagent.client.LocalPackageService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class IPowerManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "power";

    private static final String TAG = IPowerManagerHook.class.getSimpleName();

    /**
     * One minute in milliseconds: the delay between retire passes while the screen is off, and the
     * age an acquire stamp must exceed before its token is retired.
     */
    private static final long WAKELOCK_RETIRE_INTERVAL = 60000L;

    private boolean mRestrictWakelock;
    private boolean mScreenOn;
    private Handler mWakeLockHandler;
    /**
     * Maps each lock token to its last acquire time in milliseconds, or to 0 once released. Weak
     * keys let collected tokens drop out. Every access synchronizes on the map itself, because the
     * retire runnable runs on the main looper while the hooks may run on other threads.
     */
    private WeakHashMap<IBinder, Long> mWakeLockReferences;
    private Runnable mWakeLockRetireAction;
    private BroadcastReceiver mScreenStateReceiver;

    protected IPowerManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);

        // Read once here. When it is false the monitor fields stay null, so each handler checks
        // this flag before touching them.
        mRestrictWakelock = LocalPackageService.getCapabilities().restrictWakeLock();

        if (mRestrictWakelock) {
            setupWakelockMonitor(context, target);
        }
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("acquireWakeLock", new AcquireWakeLock());
        mHandlers.put("updateWakeLockWorkSource", new UpdateWakeLockWorkSource());
        mHandlers.put("releaseWakeLock", new ReleaseWakeLock());

        // acquireWakeLockWithLogging is registered only when the manufacturer string matches,
        // ignoring case.
        if (Build.MANUFACTURER.equalsIgnoreCase("FUJITSU")) {
            mHandlers.put("acquireWakeLockWithLogging", new acquireWakeLockWithLogging());
        }
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }


    /**
     * Nulls the first WorkSource argument, found by type from index 0. The call does nothing when
     * no argument has that type.
     */
    private void removeWorkSource(Object[] args) {
        final int iWorkSourceIdx = findFirstInArgs(args, WorkSource.class, 0);
        if (iWorkSourceIdx >= 0) {
            args[iWorkSourceIdx] = null;
        }
    }


    private void setupWakelockMonitor(Context context, final IInterface target) {
        mScreenOn = true;
        mWakeLockHandler = new Handler(Looper.getMainLooper());
        mWakeLockReferences = new WeakHashMap<>();
        mWakeLockRetireAction = new Runnable() {
            @Override
            public void run() {
                List<IBinder> copiedKeys = new ArrayList<>();

                // Cutoff time. For example, at now = 1,000,000 a token stamped 930,000 is retired,
                // while one stamped 950,000 or 0 is kept.
                long retireInterval = System.currentTimeMillis() - WAKELOCK_RETIRE_INTERVAL;

                // Candidates are collected under the lock but released outside it, so the binder
                // calls below run without holding the map.
                synchronized (mWakeLockReferences) {
                    for (Map.Entry<IBinder, Long> entry : mWakeLockReferences.entrySet()) {
                        if (entry.getValue() != 0 && entry.getValue() < retireInterval) {
                            copiedKeys.add(entry.getKey());
                        }
                    }
                }

                for (IBinder lock : copiedKeys) {
                    // Releases go straight to the target interface, not through this hook, so
                    // ReleaseWakeLock never sees them. The flags argument depends on the SDK
                    // level.
                    IPowerManager.releaseWakeLock.invoke(target, lock, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0x00000020 : 0);
                }

                synchronized (mWakeLockReferences) {
                    for (IBinder lock : copiedKeys) {
                        // A token acquired again since collection carries a fresh stamp and stays.
                        Long stamp = mWakeLockReferences.get(lock);
                        if (stamp != null && stamp != 0 && stamp < retireInterval) {
                            // Stamp 0 marks the token released, so a later release from the app is
                            // answered locally by ReleaseWakeLock.
                            mWakeLockReferences.put(lock, 0l);
                        }
                    }
                }

                // Removing before reposting keeps at most one pending pass. The pass reschedules
                // itself every interval only while the screen stays off.
                mWakeLockHandler.removeCallbacks(mWakeLockRetireAction);
                if (!mScreenOn) {
                    mWakeLockHandler.postDelayed(mWakeLockRetireAction, WAKELOCK_RETIRE_INTERVAL);
                }
            }
        };

        mScreenStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    handleScreenOff();
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    handleScreenOn();
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(mScreenStateReceiver, filter);
    }

    /**
     * The first retire pass runs one interval after the screen turns off.
     */
    private void handleScreenOff() {
        mScreenOn = false;
        mWakeLockHandler.postDelayed(mWakeLockRetireAction, WAKELOCK_RETIRE_INTERVAL);
    }

    /**
     * Cancels any pending pass. Tokens keep their stamps and become eligible again after the next
     * screen-off.
     */
    private void handleScreenOn() {
        mScreenOn = true;
        mWakeLockHandler.removeCallbacks(mWakeLockRetireAction);
    }

    class acquireWakeLockWithLogging extends HookedMethodHandler {
        private acquireWakeLockWithLogging() {}

        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Replaces argument 3 with the host package only when it is null or a String. Other
            // types, or fewer than four arguments, are left alone.
            if (args != null && 3 < args.length && (args[3] == null || args[3] instanceof String)) {
                args[3] = hostContext.getPackageName();
            }
            removeWorkSource(args);
            return super.beforeInvoke(receiver, method, args, hostContext);
        }

    }

    class ReleaseWakeLock extends HookedMethodHandler {
        private ReleaseWakeLock() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (mRestrictWakelock) {
                int lockIdx = findFirstInArgs(args, IBinder.class, 0);
                if (lockIdx >= 0) {
                    synchronized (mWakeLockReferences) {
                        IBinder lock = (IBinder) args[lockIdx];
                        Long lastInvocationTime = mWakeLockReferences.get(lock);
                        // The token was already retired or released, so the call is answered with
                        // a null result instead of releasing it again.
                        if (lastInvocationTime != null && lastInvocationTime == 0) {
                            setFakedResult(null);
                            return true;
                        } else {
                            // Marks the token released, adding an entry even for a token never
                            // seen before, and passes the call on.
                            mWakeLockReferences.put(lock, 0l);
                        }
                    }
                }
            }

            return super.beforeInvoke(receiver, method, args, hostContext);
        }

    }

    class UpdateWakeLockWorkSource extends HookedMethodHandler {
        private UpdateWakeLockWorkSource() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            removeWorkSource(args);
            // Returns false directly, without calling the base beforeInvoke.
            return false;
        }
    }

    class AcquireWakeLock extends HookedMethodHandler {
        private AcquireWakeLock() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // The argument 3 swap applies only on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && args != null && 3 < args.length && (args[3] == null || args[3] instanceof String)) {
                args[3] = hostContext.getPackageName();
            }

            removeWorkSource(args);

            if (mRestrictWakelock) {
                int lockIdx = findFirstInArgs(args, IBinder.class, 0);
                if (lockIdx >= 0) {
                    synchronized (mWakeLockReferences) {
                        IBinder lock = (IBinder) args[lockIdx];
                        // Acquiring a token again refreshes its stamp. That keeps it out of a
                        // retire pass that collected it earlier.
                        mWakeLockReferences.put(lock, System.currentTimeMillis());
                    }
                }
            }

            return super.beforeInvoke(receiver, method, args, hostContext);
        }

    }

}
