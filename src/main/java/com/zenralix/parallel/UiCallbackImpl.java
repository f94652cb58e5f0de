/*
 * Receives callbacks from the virtualization engine about cloned apps and turns them into host
 * behaviour. A crash queues a delayed report and, during a tour, shows one of three floating
 * dialogs whose listeners hide the dialog, restart or open feedback, then track the close.
 * Activity lifecycle events are rebroadcast locally through sendComponentBroadcast. First launches
 * and referrer broadcasts are matched with AdRecords from AppInstallManager for tracking. Account
 * additions and GMS start-up adjust tracking and the cleaner mode. All work uses the stored DAApp
 * and its application context.
 */
package com.zenralix.parallel;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.multidroid.DAApplication;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.model.ClientInfo;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.service.CrashReportService;
import com.zenralix.parallel.service.KeyguardService;
import com.zenralix.parallel.service.PhantomServiceLauncher;
import com.zenralix.parallel.ui.tour.TourManager;
import com.zenralix.parallel.utility.AppUsageTracker;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.StorageCleaner;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.FloatDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;

public final class UiCallbackImpl extends DAApplication.UICallBackImpl {

    private DAApp app;

    public UiCallbackImpl(DAApp app) {
        this.app = app;
    }


    @Override
    public final void reportThirdAppCrash(final String packageName, boolean tourInProgress) {
        // Handler on the main looper, so the delayed report and the dialog logic both run on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        if (tourInProgress) {
            // The tour manager hears of the crash at once, before the delayed report is queued.
            TourManager.getInstance(app.getApplicationContext()).onAppCrashed(packageName);
        }
        // The crash report is queued 10 seconds later for every crash, whether or not a tour is
        // running or the package is whitelisted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CrashReportService.queueCrashReport(app, packageName);
            }
        }, 10000);

        //not in tour, ignores
        if (!tourInProgress) {
            return;
        }

        //ignores this app
        if (AppWhiteLists.gmsPackages.contains(packageName)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Packages that AppUsageTracker does not know, or whose PackageInfo cannot be
                // read, get no broadcast and no dialog.
                if (AppUsageTracker.getInstance().findApp(packageName) == null) {
                    return;
                }
                PackageInfo packageInfo = ViewUtils.getPackageInfo(app, packageName);
                if (packageInfo == null) {
                    return;
                }
                // Other host components learn of the crash through a local broadcast carrying the
                // package name, sent before any dialog appears.
                Intent intent = new Intent("com.zenralix.parallel.ACTION_THIRD_PARTY_APP_CRASH");
                intent.putExtra("packageName", packageName);
                LocalBroadcastClient.getInstance().sendBroadcast(intent);
                final boolean isUpdate = DisplayUtils.isUpdate();
                final boolean isNew = PackageClient.getInstance(app).isOnlyNative64Bit(packageInfo.applicationInfo);
                final boolean hasAlternate = DisplayUtils.hasAlternate(app);
                final Object[] args = new Object[]{packageName, isUpdate, isNew, hasAlternate};

                CharSequence appName = ViewUtils.getAppLabel(packageInfo);
                // Dialog choice: an update with a 64-bit-only app and no alternate offers a
                // restart ("install"); any other update offers feedback ("feedback"); no update
                // shows a single OK ("ok"). For example, isUpdate=true, isNew=true and
                // hasAlternate=false pick the restart dialog.
                if (isUpdate) {
                    if (isNew && !hasAlternate) {
                        FeatureManager.trackThirdPartyCrash(packageInfo.packageName, "install",
                            isUpdate, isNew, hasAlternate);
                        // startTime is captured just before showing, so the dismiss listener can
                        // report how many seconds the dialog was open.
                        final long startTime = System.currentTimeMillis();
                        FloatDialog.show(app,
                            app.getString(R.string.crash_third_app_restart, appName),
                            app.getString(R.string.text_yes), new RestartAppClickListener(),
                            app.getString(R.string.text_maybe_later), new CancelHideClickListener(),
                            new InstallDismissListener(startTime, packageInfo, isUpdate, isNew, hasAlternate));
                    } else {
                        FeatureManager.trackThirdPartyCrash(packageInfo.packageName, "feedback",
                            isUpdate, isNew, hasAlternate);
                        final long startTime = System.currentTimeMillis();
                        FloatDialog.show(app,
                            app.getString(R.string.crash_third_app, appName),
                            app.getString(R.string.action_feedback), new FeedbackClickListener(app),
                            app.getString(R.string.button_no_thanks), new HideWindowListener(),
                            new FeedbackDismissListener(startTime, packageInfo, isUpdate, isNew, hasAlternate));
                    }
                } else {
                    FeatureManager.trackThirdPartyCrash(packageInfo.packageName, "ok",
                        isUpdate, isNew, hasAlternate);
                    final long startTime = System.currentTimeMillis();
                    // The null text and listener supply no second button.
                    FloatDialog.show(app,
                        app.getString(R.string.crash_third_app_update, appName),
                        app.getString(android.R.string.ok), new OkHideClickListener(),
                        null, null,
                        new OkDismissListener(startTime, packageInfo, isUpdate, isNew, hasAlternate));
                }
            }
        });

    }

    @Override
    public final int getNotificationIconOverride(String pkg) {
        return R.mipmap.app_icon;
    }

    @Override
    public final void reportAppProcessStart(int pid, String processName, String pkg) {
        // Runs only in variant 1, and for any package other than com.phantom, including a null or
        // empty one. The process info goes out as a system-wide broadcast rather than a local one,
        // together with the host app's own uid.
        if (AppHelper.isVariant1() && (TextUtils.isEmpty(pkg) || !TextUtils.equals(pkg, "com.phantom"))) {
            Intent intent = new Intent("com.zenralix.parallel.ACTION_SEND_PROCESS_INFO");
            intent.putExtra("pid", pid);
            intent.putExtra("uid", DAApp.getInstance().getApplicationInfo().uid);
            intent.putExtra("processName", processName);
            intent.putExtra("processPackage", pkg);
            app.sendBroadcast(intent);
        }
    }


    @Override
    public final void reportPackageStart(String pkg) {
    }


    @Override
    public final void reportNewAccountAdded(String type) {
        // Google accounts trigger the GMS-account tracking and two events, and Facebook login
        // accounts one event. Both mark ClientInfo as needing update; any other account type is
        // ignored.
        if (TextUtils.equals(type, "com.google")) {
            FeatureManager.trackNewGmsAccount();
            FeatureManager.trackEvent("felvhi");
            FeatureManager.trackEvent("sclabl");
            ClientInfo.get().setNeedUpdate(true);
        } else if (TextUtils.equals(type, "com.facebook.auth.login")) {
            FeatureManager.trackEvent("n5e9dl");
            ClientInfo.get().setNeedUpdate(true);
        }
    }


    @Override
    public final void onMobileAppDownloadAutoCancel(String pkg) {
    }


    @Override
    public final boolean reportAppFirstLaunch(int virtualId, String pkg, String source) {
        Context context = app.getApplicationContext();
        // The referrer saved at install time drives the replay; with none stored, no broadcast is
        // sent and the method returns false.
        String referrer = AppInstallManager.getInstance().getInstallReferrer(pkg);


        boolean hasReceiver = false;
        if (!TextUtils.isEmpty(referrer)) {
            Intent broadcastReceiverIntent = new Intent("com.android.vending.INSTALL_REFERRER");
            broadcastReceiverIntent.putExtra("referrer", referrer);

            PackageManagerEx query = new PackageManagerEx(context);
            // The query gets a copy of the intent, and only receivers declared by the launched
            // package itself are considered.
            Iterator<ResolveInfo> iterator = query.queryBroadcastReceivers(new Intent(broadcastReceiverIntent), 0).iterator();
            ResolveInfo firstReceivers = null;
            // first receiver belonging to the launched package
            while (iterator.hasNext()) {
                ResolveInfo input = iterator.next();
                if (TextUtils.equals(pkg, input.activityInfo.packageName)) {
                    firstReceivers = input;
                    break;
                }
            }
            if (firstReceivers != null) {
                // Making the intent explicit for that one receiver and delivering it inside
                // virtual user virtualId is what sets the return value to true.
                broadcastReceiverIntent.setComponent(new ComponentName(firstReceivers.activityInfo.packageName,
                    firstReceivers.activityInfo.name));
                ProcessClient.getInstance(app.getApplicationContext()).deliverIntent(virtualId, broadcastReceiverIntent);
                hasReceiver = true;
            }
        }

        // Tracking happens only for installs with an AdRecord, and reports whether a receiver was
        // reached.
        AdRecord adRecord = AppInstallManager.getInstance().getAdRecord(virtualId, pkg);
        if (adRecord != null) {
            FeatureManager.trackAppFirstLaunch(pkg, source, adRecord, referrer, hasReceiver);
        }
        return hasReceiver;
    }


    @Override
    public final void reportInstallReferrer(int virtualId, ComponentName componentName, Intent referrerIntent) {
        AdRecord adRecord = AppInstallManager.getInstance().getAdRecord(virtualId, componentName.getPackageName());
        Context context = app.getApplicationContext();
        String referrer;
        // Nothing is tracked unless the install has an AdRecord and the intent carries a referrer
        // extra.
        if (adRecord != null && (referrer = referrerIntent.getStringExtra("referrer")) != null) {
            // Each field stays "malformed" if an exception stops the try before it is set. For
            // instance, a referrer with a bad escape such as "%zz" makes URLDecoder throw
            // IllegalArgumentException, so all three are reported as "malformed".
            String encoding = "malformed";
            String dasource = "malformed";
            String account = "malformed";
            try {
                encoding = URLDecoder.decode(referrer, "UTF-8");
                PackageClient instance = PackageClient.getInstance(context);
                dasource = instance.getUser(app.getMdServerFlag()).getAndroidId();
                AccountHelper accountHelper = AccountHelper.getInstance(context);
                Account[] accounts = accountHelper.getAccounts(app.getMdServerFlag(), "com.google");
                // With several Google accounts the last one listed wins; with none, account keeps
                // its default.
                for (Account serverAccount : accounts) {
                    account = serverAccount.name;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException ignore) {
            }
            FeatureManager.trackInstallReferrerBroadcast(componentName.getPackageName(), encoding, dasource, account, adRecord);
        }
    }

    @Override
    public final int getShortCutBorderId() {
        return R.drawable.bg_shortcut_border_dark;
    }

    @Override
    public final void reportActivityResume(ComponentName componentName) {
        // The lock is resumed before listeners hear of the resume, and only when the pattern
        // switcher is on.
        if (KeyguardService.isPatternSwitcherEnabled()) {
            KeyguardService.resumeLock(app.getApplicationContext());
        }
        sendComponentBroadcast("com.zenralix.parallel.ACTION_ON_ACTIVITY_RESUMED", componentName);
    }


    @Override
    public final void reportActivityPause(ComponentName componentName) {
        sendComponentBroadcast("com.zenralix.parallel.ACTION_ON_ACTIVITY_PAUSED", componentName);
    }


    @Override
    public final void reportActivityCreate(ComponentName componentName) {

       // Each activity created outside com.phantom posts a preload of the phantom service to the
       // main looper; the local broadcast is sent for all packages.
       if(!TextUtils.equals(componentName.getPackageName(),"com.phantom")) {
           new Handler(app.getMainLooper())
                   .post(new Runnable() {
                       @Override
                       public void run() {
                           PhantomServiceLauncher.preload(app.getApplicationContext());
                       }
                   });
       }
        sendComponentBroadcast("com.zenralix.parallel.ACTION_ON_ACTIVITY_CREATE", componentName);
    }


    @Override
    public final void reportGMSInitialize() {
        Context context = app.getApplicationContext();
        // The available-memory reading is divided by 1024 twice; it is taken even for the variants
        // that return early below.
        float memFree = new MemoryMonitor(context).getAvailMemory() / 1024L / 1024L;
        StorageCleaner cleaner = StorageCleaner.getInstance();
        // Variants 35 and 1 leave the cleaner mode untouched.
        if (AppHelper.isVariant35() || AppHelper.isVariant1()) {
            return;
        }
        // Treating memFree as megabytes, as the 1.5G note implies: 1,400 gives about 1.37 and
        // selects LOW_MEMORY_MODE, while 2,048 gives 2.0 and mode 0.
        if (memFree / 1024.0f < 1.5 /*1.5G*/) {
            cleaner.setMode(context, StorageCleaner.LOW_MEMORY_MODE);
        } else {
            cleaner.setMode(context, 0);
        }
    }


    @Override
    public final void reportNativeHelperInstalled() {
    }



    @Override
    public final void reportTaskFinished(ComponentName component) {
        sendComponentBroadcast("com.zenralix.parallel.ACTION_ON_TASK_FINISHED", component);
    }


    /**
     * A null component sends nothing; otherwise the component travels under EXTRA_COMPONENT_NAME
     * on the local broadcast channel.
     */
    private static void sendComponentBroadcast(String action, ComponentName componentName) {
        if (componentName != null) {
            Intent intent = new Intent(action);
            intent.putExtra("EXTRA_COMPONENT_NAME", componentName);
            LocalBroadcastClient.getInstance().sendBroadcast(intent);
        }
    }


    @Override
    public final String getPsBrowserAction() {
        // The is_google_version resource decides: the browser action is returned only for that
        // build, and null otherwise.
        boolean isGoogleVersion = app.getApplicationContext().getResources().getBoolean(R.bool.is_google_version);
        return isGoogleVersion ? "com.zenralix.parallel.intl.browser" : null;
    }
}
