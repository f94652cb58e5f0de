package com.zenralix.parallel.ui.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.ui.OptimizerWhiteActivity;
import com.zenralix.parallel.ui.manager.ManagersTest;
import com.zenralix.parallel.ui.manager.ProcessMemoryShadow;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The one-tap cleaner stops the running clones but those on its white list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class CleanerTest {
    private static final String KEPT = "com.example.mail";
    private static final String CLEANED = "com.example.notes";
    private static final String IN_FRONT = "com.example.chat";

    @Test
    public void theCleanerStopsTheClonesOutsideItsWhiteList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserGate.ensureUserId(app);
        ManagersTest.cloneApp(app, KEPT);
        ManagersTest.cloneApp(app, CLEANED);
        ManagersTest.cloneApp(app, IN_FRONT);
        try {
            // Clone processes of each app, with the pids the engine knows them by.
            ManagersTest.runClone(app, 3, KEPT);
            ManagersTest.runClone(app, 4, CLEANED);
            ManagersTest.runClone(app, 5, IN_FRONT);
            // Started over the clone that is in front, which keeps running too.
            clean(app, false, IN_FRONT);
            assertFalse(ShadowProcess.wasKilled(20003));
            assertTrue(ShadowProcess.wasKilled(20004));
            assertFalse(ShadowProcess.wasKilled(20005));
        } finally {
            AppInstallManager.getInstance().uninstall(KEPT, DAApp.getInstance().getMdServerFlag());
            AppInstallManager.getInstance().uninstall(CLEANED, DAApp.getInstance().getMdServerFlag());
            AppInstallManager.getInstance().uninstall(IN_FRONT, DAApp.getInstance().getMdServerFlag());
        }
    }

    @Test
    public void theResultComesWhenTheAdTimesOutBeforeTheCleanEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserGate.ensureUserId(app);
        clean(app, true, null);
    }

    private static void clean(Application app, boolean adTimesOutFirst, String foreground) throws Exception {
        // The white list screen, opened from Settings: one clone switched on, unless an earlier case did.
        Activity whiteList = Robolectric.buildActivity(OptimizerWhiteActivity.class,
                new Intent(app, OptimizerWhiteActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
        ListView list = whiteList.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (KEPT.equals(list.getAdapter().getItem(i)) && !ConfigPreferences.getInstance()
                    .getStringSetWithDefault("clean_parallel_space_white_list").contains(KEPT)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }

        // The cleaner, opened from Home's menu.
        CleanAssistantActivity.start(whiteList, "byMenu", foreground);
        ActivityController<CleanAssistantActivity> controller = Robolectric.buildActivity(CleanAssistantActivity.class,
                shadowOf(whiteList).getNextStartedActivity()).create();
        if (adTimesOutFirst) {
            // The ad is still loading when its wait runs out; the clean has not started yet.
            controller.get().adDone = false;
            new CleanAssistantActivity.AdTimeoutRunnable(controller.get()).run();
        }
        Activity cleaner = controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        Intent result = null;
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(cleaner).getNextStartedActivity();
        }
        assertNotNull(result);
        assertEquals(CleanResultActivity.class.getName(), result.getComponent().getClassName());
        Robolectric.buildActivity(CleanResultActivity.class, result).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
