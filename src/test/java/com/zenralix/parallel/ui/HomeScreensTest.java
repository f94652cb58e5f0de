package com.zenralix.parallel.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.mdremote.service.PluginInstallTest;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.install.AppInstallService;
import com.zenralix.parallel.start.AppStart;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Home, the clone picker it opens and its search, with the app's engine running beside them as
 * AppStart starts it. An app is installed on the device (an APK built at test time).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class HomeScreensTest {
    private static final String PACKAGE = PluginInstallTest.PACKAGE;
    private static final String LABEL = "Clone Sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anAppAddedInThePickerIsClonedAndListedOnHome() throws Exception {
        final Application app = start();
        final int user = DAApp.getInstance().getMdServerFlag();
        // The engine keeps its clones on disk: one left by an earlier run goes first.
        if (held(app, user)) {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
        }
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        home.get().findViewById(R.id.fab).performClick();
        home.pause().stop();
        final Activity picker = AppStart.follow(app).get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(texts(picker.findViewById(R.id.recyclerView)).contains(LABEL));

        picker.findViewById(R.id.btn_add).performClick();
        assertTrue(picker.isFinishing());
        // The install table's provider starts the install service, as the system would run it.
        ServiceController<AppInstallService> service = Robolectric.buildService(AppInstallService.class).create();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (AppInstallService.class.getName().equals(next.getComponent().getClassName())) {
                service.withIntent(next).startCommand(0, 1);
            }
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return held(app, user);
            }
        });

        home.restart().resume();
        final View grid = home.get().findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(grid).contains(LABEL);
            }
        });
    }

    /** The app's main process as a returning user meets it, with the app installed on the device. */
    private Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.allPermissions);
        ConfigPreferences.getInstance().putBoolean("has_show_guide_page", true);
        PluginInstallTest.buildApk(tmp.getRoot());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = LABEL;
        info.applicationInfo.sourceDir = new File(tmp.getRoot(), "clone.apk").getPath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        AppStart.startEngineProcess(app);
        return app;
    }

    private static boolean held(Application app, int user) {
        return Arrays.asList(PackageClient.getInstance(app).getUserPackages(user)).contains(PACKAGE);
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (at most 30 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
