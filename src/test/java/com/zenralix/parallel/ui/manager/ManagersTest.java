package com.zenralix.parallel.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.client.IDAClient;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.mdremote.service.PluginInstallTest;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.install.AppInstallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The managers in Settings, over clones made through the app's own install path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class ManagersTest {

    /** An app on the device (its APK built at test time), cloned into the space as the app's install service does it. */
    public static void cloneApp(Application app, String packageName) throws Exception {
        File dir = new File(app.getCacheDir(), packageName);
        dir.mkdirs();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new android.content.pm.Signature[]{PluginInstallTest.buildApk(dir, packageName)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = new File(dir, "clone.apk").getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(0, AppInstallManager.getInstance().installPackage(packageName, null, 0));
    }

    /** A clone's process, registering with the engine as it does when it starts (its binder answers nothing). */
    public static void runClone(Application app, int vpid, String packageName) {
        Bundle arg = new Bundle();
        arg.putInt("vpid", vpid);
        arg.putInt("vuid", DAApp.getInstance().getMdServerFlag());
        arg.putString("process_name", packageName);
        arg.putString("package_name", packageName);
        arg.putParcelable("info", new DAClientInfo(20000 + vpid, IDAClient.Stub.asInterface(new Binder())));
        app.getContentResolver().call(Uri.parse("content://" + Configuration.getInitProvider()),
                "_doubleagent_|_initprocess_", null, arg);
    }

    private static Activity start(Application app, Class<? extends Activity> type) {
        // As Settings opens its screens (LBEActivity.launchActivity).
        return Robolectric.buildActivity(type, new Intent(app, type).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
    }

    @Test
    public void taskManagerListsARunningCloneAndStorageClearsACloneData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserGate.ensureUserId(app);
        String clone = "com.example.notes";
        cloneApp(app, clone);
        try {
            runClone(app, 3, clone);
            taskManagerAndStorage(app, clone);
        } finally {
            // The engine's files are the machine's /data/data, which outlive this test.
            AppInstallManager.getInstance().uninstall(clone, DAApp.getInstance().getMdServerFlag());
            // Home clears the app's clone list on its way out; later screens in this JVM read it fresh.
            PackageClient.getInstance(app).clearCache();
        }
    }

    private static void taskManagerAndStorage(Application app, String clone) throws Exception {
        ListView tasks = start(app, TaskManagerActivity.class).findViewById(R.id.list);
        assertEquals(1, tasks.getAdapter().getCount());
        assertEquals(clone, tasks.getAdapter().getItem(0));

        File data = new File(LocalPackageService.getRootDataPath(DAApp.getInstance().getMdServerFlag(), clone, false), "notes.db");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), new byte[4096]);
        Activity storage = start(app, StorageManagementActivity.class);
        ListView clones = storage.findViewById(R.id.list);
        assertEquals(clone, clones.getAdapter().getItem(0));
        clones.performItemClick(clones.getAdapter().getView(0, null, clones), 0, 0);
        Intent next = shadowOf(storage).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(StorageManagementActivity.class, next).setup().get();
        // The clear button turns on once the sizes are in and the clone's data is not empty.
        View clear = page.findViewById(R.id.apk_clear_data);
        for (int i = 0; i < 100 && !clear.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(clear.isEnabled());
        clear.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(data.exists());
    }
}
