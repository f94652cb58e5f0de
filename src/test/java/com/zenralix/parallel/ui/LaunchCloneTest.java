package com.zenralix.parallel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.start.MainLooperWait;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.ui.manager.ManagersTest;
import com.zenralix.parallel.utility.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** A clone opened from its launcher shortcut reaches the engine, which starts it in a stub slot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class LaunchCloneTest {
    private static final String PACKAGE = "com.example.launch";

    @Test
    public void theShortcutOpensTheCloneInAnEngineSlot() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.allPermissions);
        UserGate.ensureUserId(app);
        int user = DAApp.getInstance().getMdServerFlag();
        ManagersTest.cloneApp(app, PACKAGE);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        try {
            // The clone's process slot 3, started by the engine, has registered (no second process here).
            ManagersTest.runClone(app, 3, PACKAGE);
            // The shortcut's intent, as ShortcutReceiver makes it.
            Intent shortcut = new Intent("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE")
                    .setComponent(new ComponentName(app, LaunchDelegateActivity.class))
                    .putExtra("EXTRA_LAUNCH_UID", user).putExtra("EXTRA_LAUNCH_PACKAGE", PACKAGE);
            app.startActivity(shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Each screen of the app's own is started as the system would. The engine starts the clone
            // through the app it was made with, an earlier test's when tests share this JVM.
            Context engine = ((ContextWrapper) DAActivityManager.getInstance(app).getContext()).getBaseContext();
            final Object engineBooks = Shadow.extract(ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.getField(engine, "mMainThread"), "getInstrumentation"));
            final Intent[] slot = new Intent[1];
            MainLooperWait.await(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    for (Intent next; slot[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                        if (next.getComponent().getClassName().startsWith(Configuration.ACTIVITY_PROXY_CLASSNAME_PREFIX)) {
                            slot[0] = next;
                        } else {
                            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                        }
                    }
                    for (Intent next; slot[0] == null && (next = ReflectionHelpers.callInstanceMethod(engineBooks, "getNextStartedActivity")) != null; ) {
                        if (next.getComponent().getClassName().startsWith(Configuration.ACTIVITY_PROXY_CLASSNAME_PREFIX)) {
                            slot[0] = next;
                        }
                    }
                    return slot[0] != null;
                }
            });
            assertEquals(Configuration.ACTIVITY_PROXY_CLASSNAME_PREFIX + 3, slot[0].getComponent().getClassName());
            IntentMaker.DecodedIntent clone = IntentMaker.decodeActivityProxyIntent(slot[0]);
            assertEquals(main, clone.component);
            assertEquals(user, clone.uid);
        } finally {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
        }
    }
}
