package com.zenralix.parallel.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.model.UpdateInfo;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The upgrade check asks the update service and downloads an offered build newer than this one. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private HttpServer server;
    private int offeredVersion;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            byte[] out = ("{\"resultCode\":1,\"serverInfo\":{\"versionCode\":" + offeredVersion
                    + ",\"title\":\"New\",\"downloadUrl\":\"http://127.0.0.1/app.apk\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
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
    public void aNewerBuildIsDownloadedAndTheSameOneIsNot() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

        UpdateInfo same = check(34);
        assertEquals(34, same.getServerInfo().getVersionCode());
        assertEquals(-1, same.getDownloadId());

        UpdateInfo newer = check(35);
        assertEquals(35, newer.getServerInfo().getVersionCode());
        assertEquals("http://127.0.0.1/app.apk",
                shadowOf(shadowOf(manager).getRequest(newer.getDownloadId())).getUri().toString());
    }
}
