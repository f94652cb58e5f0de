/*
 * Sets up the application differently in each process, working out which process it is in by
 * reading its own name before any other setup. The constructor records that name and registers the
 * UI and engine callbacks. attachBaseContext passes the context to the engine and, in host
 * processes only, installs crash reporting. onCreate then runs the browser, mdserver or main
 * branch, and any other process falls through to client setup for the engine's init package. The
 * swipe-gesture state is shared between onCreate, the key-change listener and the foreground
 * listener through swipeGestureEnabled.
 */
package com.zenralix.parallel;

import Reflection.android.app.ActivityThread;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.proxy.SystemBroadcastReceiver;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.multidroid.client.MultiDroidClient;
import com.zenralix.parallel.ads.AdInstrumentationDelegate;
import com.zenralix.parallel.ads.ResolveTracker;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.install.AppInstallService;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.receiver.CacheResetReceiver;
import com.zenralix.parallel.receiver.ShortcutReceiver;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.service.GestureService;
import com.zenralix.parallel.service.KeyguardService;
import com.zenralix.parallel.ui.manager.BlacklistUpdater;
import com.zenralix.parallel.ui.tour.GestureGuideActivity;
import com.zenralix.parallel.ui.upgrade.UpgradeIntentService;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.CrashReportHandler;
import com.zenralix.parallel.utility.DeepLinkManager;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DAApp extends Application implements ConfigPreferences.KeyChangeListener {
    /**
     * Set in the constructor, so getInstance returns null only before the framework has
     * constructed the Application.
     */
    static DAApp instance;

    /**
     * Read from /proc in the constructor. If that read fails it is the empty string, and none of
     * the three process checks below match.
     */
    private static String currentProcessName;
    private static String mdServerProcessName = "com.vapp.aide.intl:mdserver";
    private static String browserProcessName = "com.vapp.aide.intl:browser";
    private static String mainProcessName = "com.vapp.aide.intl";
    private boolean swipeGestureEnabled;
    /**
     * Stays true unless the mdserver or main branch of onCreate clears it. A process that still
     * has it set at the end of onCreate runs the client setup for the engine's init package.
     */
    private boolean needsInit = true;
    /**
     * Holds 0 (the int default) until initRunnable stores the result of UserGate.ensureUserId on
     * its worker thread, and only in the mdserver process.
     */
    private int mdServerFlag;

    /**
     * Runs before attachBaseContext, so the process name and both engine callbacks are in place
     * before the engine is initialised. The activity lifecycle callbacks are registered only when
     * the process name equals the main process name.
     */
    public DAApp() {
        instance = this;
        currentProcessName = readProcessName();
        System.err.println("my process name " + currentProcessName);
        UiCallbackImpl uiCallBack = new UiCallbackImpl(this);
        EngineCallbackImpl engineCallback = new EngineCallbackImpl(this);
        DAActivityManager.setIUICallBack(uiCallBack);
        DAApplication.setEngineCallback(engineCallback);
        if (isMainProcess()) {
            registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
    }

    public static DAApp getInstance() {
        return instance;
    }

    public static boolean isMdServerProcess() {
        return TextUtils.equals(currentProcessName, mdServerProcessName);
    }

    private static boolean isBrowserProcess() {
        return TextUtils.equals(currentProcessName, browserProcessName);
    }

    private static boolean isMainProcess() {
        return TextUtils.equals(currentProcessName, mainProcessName);
    }

    /**
     * Returns 0 until initRunnable has run in the mdserver process.
     */
    public final int getMdServerFlag() {
        return mdServerFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        DAApplication.initApplication(this);
        DAApplication.attachBaseContext(base);
        // Only host processes (not virtualized ones) set up crash reporting
        if (!(DAApplication.getVPid() < 0)) {
            return;
        }
        // Only host processes reach here, because the vpid check above returns early for
        // virtualized ones.
        ProcessInitializer.init(this);
        // The browser process reads the setting from FeatureFlags. Every other host process reads
        // ConfigPreferences, which defaults to true, so reporting is on unless it has been turned
        // off.
        if (!(isBrowserProcess() ? FeatureFlags.getInstance().isEnabled("send_error_report") : ConfigPreferences.getInstance().getBoolean("send_error_report", true))) {
            return;
        }
        ViewUtils.prepareErrorReport(this);
        // The previous default handler is passed in so the new handler can chain to it rather than
        // replace it outright.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.err.println("a7cbf279c0b566b7a3e24ddf0f5b141ee1da3882");
        DAApplication.onCreate(this);
        // The branches are picked by comparing process names, so at most one of browser, mdserver
        // and main applies. A process matching none of them skips to the needsInit check at the
        // end.
        if (isBrowserProcess()) {
            AppConfigLoader.init(this);
            Analytics.report(this);
            ConfigPreferences.getInstance();
            // The legacy patch applies only below API 19 and only when the manufacturer string,
            // lower-cased, does not contain "samsung".
            if (Build.VERSION.SDK_INT < 19 && !Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                LegacyPatcher.apply(this);
            }
            ForegroundMonitor.init(this);
        } else {
            if (isMdServerProcess()) {
                // In the mdserver process the file URI check is relaxed whatever the app's own
                // target SDK, because relaxFileUriPolicy also tests isMdServerProcess.
                relaxFileUriPolicy(getPackageName());
                LocalBroadcastClient.getInstance();
                if (!AppHelper.isSdkMode()) {
                    Analytics.report(this);
                }
                // The worker thread runs initRunnable, which reaches the package manager and the
                // clone-user package client off the main thread.
                new Thread(this.initRunnable).start();
                AppConfigLoader.init(this);
                ConfigPreferences.getInstance();
                if (!AppHelper.isSdkMode()) {
                    new SncChecker(this).checkIfDue();
                    AppsFlyerTracker.getInstance(instance);
                    com.appsflyer.AppsFlyerLib.getInstance();
                    com.appsflyer.AppsFlyerLib.getInstance().registerConversionListener(this, this.attributionListener);
                    com.appsflyer.AppsFlyerLib.getInstance().trackEvent((Context) this, (String) null, null);
                }
                com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
                BootReceiverHelper.init(this);
                // A failure to start AppInstallService is swallowed so the rest of the mdserver
                // setup still runs.
                try {
                    startService(new Intent(this, AppInstallService.class));
                } catch (Exception e) {
                }
                ComponentName componentName = new ComponentName(this, SystemBroadcastReceiver.class);
                int i = 1;
                // State 1 is COMPONENT_ENABLED_STATE_ENABLED and 2 is
                // COMPONENT_ENABLED_STATE_DISABLED. The last argument 1 is DONT_KILL_APP. In SDK
                // mode the switch is is_open_mdserver, otherwise start_apps_when_boot_completed.
                boolean enabled = AppHelper.isSdkMode() ? ConfigPreferences.getInstance().getBooleanWithDefault("is_open_mdserver") : ConfigPreferences.getInstance().getBooleanWithDefault("start_apps_when_boot_completed");
                if (!enabled) {
                    i = 2;
                }
                getPackageManager().setComponentEnabledSetting(componentName, i, 1);
                if (!AppHelper.isSdkMode()) {
                    // Calling isSwipeGestureEnabled also refreshes the cached swipeGestureEnabled
                    // that gestureListener reads.
                    if (isSwipeGestureEnabled()) {
                        GestureService.showDetector(this);
                    }
                    Intent intent = new Intent(this, UpgradeIntentService.class);
                    PendingIntent service = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
                    // Cancelling the same PendingIntent first clears any schedule left from an
                    // earlier start. Type 1 is RTC_WAKEUP, so the first run fires immediately and
                    // later runs follow at the fixed interval.
                    alarmManager.cancel(service);
                    // Check for upgrades every 8 hours
                    alarmManager.setRepeating(1, System.currentTimeMillis(), 28800000L, service);
                    UpgradeScheduler.startMonitor(this);
                    BlacklistUpdater.getInstance(this).register();
                    // Starts the periodic report loop; periodicRunnable reposts itself with the
                    // same refresh interval.
                    this.mainHandler.postDelayed(this.periodicRunnable, AdManager.INSTANCE.getRefreshInterval());
                    Analytics.start();
                }
                // The mdserver process wraps its own Instrumentation here, and the main branch
                // does the same for the main process.
                hookActivityThreadInstrumentation();
                DisplayUtils.init(this);
                // SCREEN_OFF is delivered to ShortcutReceiver alongside the two shortcut actions,
                // so that receiver must cope with all three.
                IntentFilter intentFilter = new IntentFilter("com.zenralix.parallel.ACTION_CREATE_APP_SHORTCUT");
                intentFilter.addAction("com.zenralix.parallel.ACTION_CREATE_SHORTCUT_FOLDER");
                intentFilter.addAction("android.intent.action.SCREEN_OFF");
                registerReceiver(new ShortcutReceiver(), intentFilter);
                IntentFilter intentFilter2 = new IntentFilter("android.intent.action.LOCALE_CHANGED");
                intentFilter2.addAction("android.intent.action.SIM_STATE_CHANGED");
                registerReceiver(new CacheResetReceiver(), intentFilter2);
                if (!AppHelper.isSdkMode() && KeyguardService.isPatternSwitcherEnabled()) {
                    KeyguardService.start(this);
                    KeyguardService.requestLock(this, "launch", true);
                }
                LocalBroadcastClient.getInstance().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                    }
                }, "com.zenralix.parallel.ACTION_ON_TASK_FINISHED");
                // The inner block runs only when the device is 64-bit and the arm64 package is
                // installed. A 64-bit device without that package goes to the else branch.
                if (!DisplayUtils.is64BitDevice() || ViewUtils.isPackageInstalled(getApplicationContext(), "com.vapp.aide.intl.arm64")) {
                    if (DisplayUtils.is64BitDevice() && ViewUtils.isPackageInstalled(getApplicationContext(), "com.vapp.aide.intl.arm64")) {
                        // Support package is installed, so the downloaded apk is no longer needed
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                String str;
                                // "mounted" is Environment.MEDIA_MOUNTED. Without mounted external
                                // storage, the apk path is looked up in the app's files directory
                                // instead.
                                if (!TextUtils.equals("mounted", Environment.getExternalStorageState())) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(instance.getApplicationContext().getFilesDir());
                                    sb.append("/Arm64Support.apk");
                                    str = sb.toString();
                                } else {
                                    StringBuilder sb2 = new StringBuilder();
                                    sb2.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                                    sb2.append("/Arm64Support.apk");
                                    str = sb2.toString();
                                }
                                StringBuilder sb3 = new StringBuilder();
                                sb3.append("unstall");
                                sb3.append(str);
                                System.out.println(sb3.toString());
                                File file = new File(str);
                                if (file.exists()) {
                                    boolean delete = file.delete();
                                    StringBuilder sb4 = new StringBuilder();
                                    sb4.append("unstall");
                                    sb4.append(delete);
                                    System.out.println(sb4.toString());
                                }
                            }
                        }).start();
                    }
                } else {
                    new Thread(emptyRunnable).start();
                }
                // Clearing the flag keeps the mdserver process out of the client setup at the end
                // of onCreate.
                this.needsInit = false;
            }
            if (isMainProcess()) {
                AppConfigLoader.init(this);
                ConfigPreferences.getInstance();
                ViewUtils.setup(this);
                if (!AppHelper.isSdkMode()) {
                    Analytics.report(this);
                    // The placement policy is refreshed only when the stored version_code is below
                    // 34.
                    if (ConfigPreferences.getInstance().getIntWithDefault("version_code") < 34) {
                        PlacementManager.getInstance(this).refreshPolicyAfterNetworkChange();
                    }
                }
                hookActivityThreadInstrumentation();
                com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
                // The factory builds a new ResolveTracker on each create call instead of sharing
                // one instance.
                DeepLinkResolver.getInstance(this).setListener(new AdPlacementFactory() {
                    @Override
                    public final AdPlacement create() {
                        return new ResolveTracker();
                    }
                });
                DeepLinkManager.getInstance();
                // The deep link is fetched only on first launch.
                if (DeepLinkManager.isFirstLaunch()) {
                    DeepLinkManager.getInstance().fetchDeepLink(this);
                }
                // Registering here is what makes onKeyChanged fire in the main process when a
                // preference changes.
                ConfigPreferences.getInstance().addKeyChangeListener(this);
                ForegroundMonitor.init(this);
                // Both the listener and the cached flag are set up here; afterwards onKeyChanged
                // adds or removes the listener as the switch changes.
                if (isSwipeGestureEnabled()) {
                    ForegroundMonitor.addListener(this.gestureListener);
                }
                this.needsInit = false;
            }
            if (!this.needsInit) {
                return;
            }
            // Only processes that are neither mdserver nor main reach this point, including a
            // browser process and any process whose name could not be read. Any exception is
            // swallowed.
            try {
                MultiDroidClient.getInstance();
                String initPackage = DAClient.getInitPackage();
                StringBuilder sb = new StringBuilder();
                sb.append("dualpackage:");
                sb.append(initPackage);
                System.out.println(sb.toString());
                relaxFileUriPolicy(initPackage);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Does nothing for an empty package name. A package-manager lookup failure, such as an unknown
     * package, is caught and leaves the check in place.
     */
    private void relaxFileUriPolicy(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        PackageManager packageManager = getPackageManager();
        try {
            // Android raises the file URI exposure error only for apps targeting API 24 or higher.
            // So a package targeting 23 gets the check disabled, and one targeting 28 does too,
            // but only in the mdserver process.
            if (packageManager.getApplicationInfo(str, 0).targetSdkVersion < 24 || isMdServerProcess()) {
                disableFileUriExposureCheck();
            }
        } catch (Exception e) {
        }
    }

    // Turns off StrictMode's crash on exposed file:// URIs via the hidden API
    private static void disableFileUriExposureCheck() {
        try {
            // The method is found by name through reflection. If it is missing, the exception is
            // printed and the default behaviour stays.
            Method declaredMethod = Class.forName("android.os.StrictMode").getDeclaredMethod("disableDeathOnFileUriExposure", new Class[0]);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(null, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseMemory();
    }

    @Override
    public void onTrimMemory(int i) {
        // Memory is released at every trim level, not only the severe ones.
        super.onTrimMemory(i);
        releaseMemory();
    }

    @Override
    public final void onKeyChanged(ConfigPreferences.PreferenceKey<?> preferenceKey) {
        // Only swipe_gesture_switcher is handled. The preference is re-read, so the cached flag
        // and the detector end up matching the new value.
        if (preferenceKey.equalsKey("swipe_gesture_switcher")) {
            if (isSwipeGestureEnabled()) {
                GestureService.showDetector(this);
                ForegroundMonitor.addListener(this.gestureListener);
                return;
            }
            GestureService.hideDetector(this);
            ForegroundMonitor.removeListener(this.gestureListener);
        }
    }

    /**
     * The image caches are cleared only when CacheManager.getInstance returns non-null. The loader
     * and ad caches are released in every case, and a GC is requested at the end.
     */
    private void releaseMemory() {
        AppConfigLoader.release();
        AdManager.INSTANCE.releaseCache();
        CacheManager cacheManager = CacheManager.getInstance();
        if (cacheManager != null) {
            cacheManager.clear();
            cacheManager.memoryCache.evictAll();
            ViewUtils.BitmapStore imageCache = ViewUtils.getInstance();
            imageCache.trim();
            imageCache.clear();
        }
        Runtime.getRuntime().gc();
    }

    public final CharSequence getAppLabel() {
        return getApplicationInfo().loadLabel(getPackageManager());
    }

    /**
     * The read value is also stored in swipeGestureEnabled, and gestureListener reads that field.
     * The listener therefore sees the value from the most recent call here.
     */
    private boolean isSwipeGestureEnabled() {
        this.swipeGestureEnabled = ConfigPreferences.getInstance().getBooleanWithDefault("swipe_gesture_switcher");
        return this.swipeGestureEnabled;
    }

    // Wraps the process Instrumentation so activity launches pass through the ad delegate
    private static void hookActivityThreadInstrumentation() {
        try {
            // The current ActivityThread's mInstrumentation is read and then replaced with a
            // delegate that holds the original. If any reflective step fails, the exception is
            // printed and the original Instrumentation stays in place.
            Object invoke = ActivityThread.currentActivityThread.invoke();
            Instrumentation instrumentation = ActivityThread.mInstrumentation.get(invoke);
            AdInstrumentationDelegate adInstrumentationDelegate = new AdInstrumentationDelegate(instrumentation);
            ActivityThread.mInstrumentation.set(invoke, adInstrumentationDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the current process name from /proc/<pid>/cmdline
    private static String readProcessName() {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/proc/");
            sb.append(android.os.Process.myPid());
            sb.append("/cmdline");
            // ISO-8859-1 maps each byte to one char, so the name's bytes come through unchanged.
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(sb.toString()), "iso-8859-1"));
            StringBuilder sb2 = new StringBuilder();
            while (true) {
                int read = bufferedReader.read();
                // cmdline separates arguments with NUL bytes, so reading stops at the first 0 (the
                // end of the process name) or at -1 at end of file. Any failure returns "".
                if (read <= 0) {
                    break;
                }
                sb2.append((char) read);
            }
            return sb2.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Registered only in the main process, from the constructor.
     */
    final class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        private DAApp app;

        private LifecycleCallbacks() {
            this.app = DAApp.this;
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // Each time an activity resumes in the main process, the lock is resumed, but only
            // while the pattern switcher is enabled.
            if (KeyguardService.isPatternSwitcherEnabled()) {
                KeyguardService.resumeLock(this.app);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
        }

        @Override
        public final void onActivityStopped(Activity activity) {
        }
    }

    public static Runnable emptyRunnable = new Runnable() {
        @Override
        public final void run() {
        }
    };
    /** Restarts the app from its launcher activity in a cleared task. */
    public static Runnable restartTask = new Runnable() {
        @Override
        public final void run() {
            Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
            // NEW_TASK is needed because the activity is started from the Application context.
            // CLEAR_TASK removes the existing task so that the launcher activity becomes its root.
            instance.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    };
    /**
     * Passes conversion data and failures straight on to Analytics.
     */
    private com.appsflyer.AppsFlyerConversionListener attributionListener = new com.appsflyer.AppsFlyerConversionListener() {
        @Override
        public final void onInstallConversionDataLoaded(Map<String, String> map) {
            Analytics.onConversionData(map);
        }

        @Override
        public final void onInstallConversionFailure(String str) {
            Analytics.onConversionFailure(str);
        }
    };
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable initRunnable = new Runnable() {
        @Override
        public final void run() {
            // The thread is started only from the mdserver branch, and this check repeats that
            // condition inside the runnable.
            if (DAApp.isMdServerProcess()) {
                DAApp.this.mdServerFlag = UserGate.ensureUserId(DAApp.this);
                if (Configuration.MANAGE_NOTIFICATIONS) {
                    NotificationHelper.init(DAApp.this);
                }
                // Enable share targets only for apps present in some clone user
                PackageClient packageClient = PackageClient.getInstance(DAApp.this);
                // With no user ids, every share_ component and share_remain.apps are disabled.
                int[] userIds = packageClient.getUserIds();
                for (String str : Configuration.HOT_SHARE_APPS.keySet()) {
                    boolean z = false;
                    int length = userIds.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        } else if (packageClient.isPluginPackage(userIds[i], str)) {
                            z = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    ComponentName componentName = new ComponentName(DAApp.this.getPackageName(), "parallel.share_" + str);
                    int i2 = 2;
                    if (z) {
                        i2 = 1;
                    }
                    DAApp.this.getPackageManager().setComponentEnabledSetting(componentName, i2, 1);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("*/*");
                boolean z2 = false;
                try {
                    List queryIntentActivities = DAApp.this.getPackageManager().queryIntentActivities(intent, 0);
                    if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
                        Iterator it = queryIntentActivities.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            ResolveInfo resolveInfo = (ResolveInfo) it.next();
                            // Packages that already have their own share_ component are skipped,
                            // so only the remaining SEND targets count towards share_remain.apps.
                            if (!Configuration.HOT_SHARE_APPS.containsKey(resolveInfo.activityInfo.packageName)) {
                                int length2 = userIds.length;
                                int i3 = 0;
                                while (true) {
                                    if (i3 >= length2) {
                                        break;
                                    } else if (packageClient.isPluginPackage(userIds[i3], resolveInfo.activityInfo.packageName)) {
                                        z2 = true;
                                        break;
                                    } else {
                                        i3++;
                                    }
                                }
                                // As soon as one remaining SEND target is found in any user, z2
                                // stays true and the outer loop stops.
                                if (z2) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                ComponentName componentName2 = new ComponentName(DAApp.this.getPackageName(), "parallel.share_remain.apps");
                int i4 = 2;
                if (z2) {
                    i4 = 1;
                }
                DAApp.this.getPackageManager().setComponentEnabledSetting(componentName2, i4, 1);
                if (!AppHelper.isSdkMode()) {
                    AnalyticsManager.getInstance(DAApp.getInstance()).sync();
                }
            }
        }
    };
    private Runnable periodicRunnable = new Runnable() {
        @Override
        public final void run() {
            // In SDK mode the loop stops, because the runnable does not repost itself.
            if (!AppHelper.isSdkMode()) {
                Analytics.report(DAApp.this);
                DAApp.this.mainHandler.postDelayed(DAApp.this.periodicRunnable, AdManager.INSTANCE.getRefreshInterval());
            }
        }
    };
    private ForegroundMonitor.ForegroundListener gestureListener = new ForegroundMonitor.ForegroundListener() {
        @Override
        public final void onActivityCountChanged(int i) {
            // Reads the cached flag rather than the preference, so it follows the value as of the
            // last isSwipeGestureEnabled call.
            if (DAApp.this.swipeGestureEnabled) {
                // A count of 0 or less means no activity is in the foreground, so the detector is
                // shown. Otherwise it is hidden, unless the top activity is GestureGuideActivity,
                // which keeps the detector visible.
                if (i <= 0) {
                    GestureService.showDetector(DAApp.getInstance());
                } else if (!TextUtils.equals(ViewUtils.getTopActivityName(), GestureGuideActivity.class.getName())) {
                    GestureService.hideDetector(DAApp.getInstance());
                }
            }
        }
    };
}
