package com.zenralix.parallel.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenralix.parallel.start.MainLooperWait.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.mdremote.service.PluginInstallTest;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.BootReceiverHelper;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.start.RealPidProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An app on the device cloned and removed through the app's install table, its install
 * service and PackageClient; the SDK provider's listing for its one allowed caller; and a package
 * event through the app's local broadcasts to the receiver that BootReceiverHelper registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class ClonePackagesTest {
    private static final String PACKAGE = PluginInstallTest.PACKAGE;
    private static final Uri SDK = Uri.parse("content://com.vapp.aide.intl.sdk");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aDeviceAppIsClonedListedToSettingsAndRemoved() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        UserGate.ensureUserId(app);
        PluginInstallTest.buildApk(tmp.getRoot());
        PackageInfo device = app.getPackageManager().getPackageArchiveInfo(new File(tmp.getRoot(), "clone.apk").getPath(), 0);
        device.applicationInfo.sourceDir = device.applicationInfo.publicSourceDir = new File(tmp.getRoot(), "clone.apk").getPath();
        shadowOf(app.getPackageManager()).installPackage(device);
        final int user = DAApp.getInstance().getMdServerFlag();
        while (shadowOf(app).getNextStartedService() != null) {
            // the services of the app's own start
        }

        assertTrue(AppInstallManager.getInstance().addInstallRecord(user, PACKAGE, new JSONObject()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppInstallService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AppInstallService.class, started).create().startCommand(0, 1);
        await(() -> AppInstallManager.getInstance().getPendingInstalls().get(0).getInstallStatus() == 105);
        final PackageClient packages = PackageClient.getInstance(app);
        assertTrue(Arrays.asList(packages.getUserPackages(user)).contains(PACKAGE));

        ArrayList<PackageInfo> listed = callSdk(app, 1000, "com.android.settings").getParcelableArrayList("extra_packages");
        assertTrue(listed.stream().anyMatch(info -> PACKAGE.equals(info.packageName)));
        assertNull(callSdk(app, 10123, "com.example.other"));

        assertEquals(1, AppInstallManager.getInstance().uninstall(PACKAGE, user));
        assertFalse(Arrays.asList(packages.getUserPackages(user)).contains(PACKAGE));
        // and the clone picker may add it again
        assertTrue(AppInstallManager.getInstance().addInstallRecord(user, PACKAGE, new JSONObject()));
    }

    @Test
    public void aPackageAddedEventIsResentToTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startEngineReceivers();

        LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix.parallel.intl.ACTION_ADDED_PACKAGE")
                .putExtra("EXTRA_PACKAGE_NAME", PACKAGE));
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("parallel.intent.action.PACKAGE_ADDED", sent.getAction());
        assertEquals(PACKAGE, sent.getData().getSchemeSpecificPart());
    }

    /**
     * The :mdserver process starts the app's local broadcast service before any other process asks
     * for it, and registers BootReceiverHelper's receivers; this JVM's processes start afresh for
     * each test.
     */
    public static void startEngineReceivers() throws Exception {
        for (String type : new String[]{"BinderRegistry", "LocalBroadcastServer", "LocalBroadcastClient", "LocalBroadcastClient2"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.zenralix.parallel.ipc." + type), "instance", null);
        }
        ReflectionHelpers.callStaticMethod(Class.forName("com.zenralix.parallel.ipc.LocalBroadcastServer"), "getInstance");
        BootReceiverHelper.init(DAApp.getInstance());
    }

    /** The call as the platform hands it to the provider from another app, with that app's identity. */
    private static Bundle callSdk(Application app, int uid, String caller) throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, caller);
        ShadowBinder.setCallingUid(uid);
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(SDK)) {
            return client.getLocalContentProvider().getIContentProvider()
                    .call(new AttributionSource(uid, caller, null), SDK.getAuthority(), "get_installed_virtual_packages", null, null);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }
}
