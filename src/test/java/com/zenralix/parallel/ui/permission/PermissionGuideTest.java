package com.zenralix.parallel.ui.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The settings guide that the permission request opens for a permission denied for good: its Grant
 * button stays on screen however many permissions it lists, and opens the app's settings page.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {

    /** The stored settings outlive the test's app: later tests start without them. */
    @After
    public void forgetSettings() {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
    }

    @Test
    public void grantButtonShowsWithOneAndThreeDeniedAndOpensTheAppSettings() {
        Application app = RuntimeEnvironment.getApplication();
        String[] all = PermissionUtils.allPermissions;
        shadowOf(app).grantPermissions(Arrays.copyOfRange(all, 1, all.length));
        ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", new HashSet<>(Collections.singleton(all[0])));

        Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        Intent guideStart = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemSetPermissionGuideActivity.class.getName(), guideStart.getComponent().getClassName());
        ActivityController<SystemSetPermissionGuideActivity> guide = Robolectric.buildActivity(SystemSetPermissionGuideActivity.class, guideStart).setup();
        assertTrue(guide.get().findViewById(R.id.btn_guide_grant).isShown());

        // Two more denied: the list takes the place of the row of permissions when the guide comes back.
        shadowOf(app).denyPermissions(all[1], all[2]);
        guide.pause().resume();
        assertTrue(guide.get().findViewById(R.id.btn_guide_grant).isShown());

        guide.get().findViewById(R.id.btn_guide_grant).performClick();
        Intent settings = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }
}
