package com.zenralix.parallel.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.R;
import com.zenralix.parallel.model.UpdateInfo;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The upgrade check asks the update service, downloads an offered build newer than this one and
 * announces it until the user puts it off.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private HttpServer server;
    private int offeredVersion;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            byte[] out = ("{\"resultCode\":1,\"serverInfo\":{\"versionCode\":" + offeredVersion
                    + ",\"title\":\"New\",\"description\":\"Faster\",\"downloadUrl\":\"http://127.0.0.1/app.apk\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // The engine's process part that the check's account lookup waits for, as the host runs it.
        UserGate.ensureUserId(app);
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        // What the device has: the storage permission granted and the system's downloads provider.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** One run of the check, started as the app's alarm and launch screen start it. */
    private UpdateInfo check(int version) {
        offeredVersion = version;
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(UpgradeIntentService.class, new Intent(app, UpgradeIntentService.class)).create().handleIntent();
        return UpdateInfo.parseJsonString(ConfigPreferences.getInstance().getString("self_update_info", null));
    }

    @Test
    public void aNewerBuildIsDownloadedAndAnnouncedUntilPutOffAndTheSameOneIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        UpdateInfo same = check(34);
        assertEquals(34, same.getServerInfo().getVersionCode());
        assertEquals(-1, same.getDownloadId());
        assertEquals(0, shadowOf(notifications).size());

        UpdateInfo newer = check(35);
        assertEquals(35, newer.getServerInfo().getVersionCode());
        assertEquals("http://127.0.0.1/app.apk",
                shadowOf(shadowOf(manager).getRequest(newer.getDownloadId())).getUri().toString());

        // The notification's click goes through the app's receiver to the dialog with the server's text. A
        // device's host hands that explicit broadcast to the receiver it names; Robolectric matches by action.
        Intent click = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ((BroadcastReceiver) Class.forName(click.getComponent().getClassName()).newInstance()).onReceive(app, click);
        UpgradeDialogActivity activity = Robolectric
                .buildActivity(UpgradeDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Faster", ((TextView) dialog.findViewById(R.id.tv_upgrade)).getText().toString());

        // "later" closes it, and the next check of that version announces nothing.
        dialog.findViewById(R.id.tv_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        notifications.cancelAll();
        check(35);
        assertEquals(0, shadowOf(notifications).size());
    }
}
