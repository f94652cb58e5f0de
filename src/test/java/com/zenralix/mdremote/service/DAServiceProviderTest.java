package com.zenralix.mdremote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.DABadgeManager;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.mdremote.common.DAServiceList;
import com.zenralix.mdremote.common.DAUser;
import com.zenralix.mdremote.common.IActivityManager2;
import com.zenralix.mdremote.common.IBadgeManager;
import com.zenralix.mdremote.common.IPackageManager2;
import com.zenralix.mdremote.common.IThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The engine's binders as the app gets them from the :mdserver provider, called as from another process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DAServiceProviderTest {

    /** Starts the engine as the :mdserver process does and fetches its service list through the provider. */
    static DAServiceList serviceList(Application app) {
        DAApplication.initApplication(app);
        UserGate.ensureUserId(app);
        Bundle bundle = app.getContentResolver().call(
                Uri.parse("content://com.vapp.aide.intl.service_provider"), "get_service", null, null);
        return bundle.getParcelable("get_service");
    }

    /** A binder of another process: its calls reach the service only as transactions on parcels. */
    static IBinder remote(final IBinder service) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
    }

    /** The engine's package manager as another process of the app holds it. */
    public static IPackageManager2 packageManager(Application app) {
        return IPackageManager2.Stub.asInterface(remote(serviceList(app).packageManager.asBinder()));
    }

    @Test
    public void aCloneUsersIdentityCrossesFromTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IPackageManager2 pm = packageManager(app);
        int user = pm.getUsers()[0];

        DAUser received = pm.getDAUser(user);
        com.zenralix.doubleagent.service.DAUser engines =
                DAActivityManager.getInstance(app).getPackageManager().getDAUser(user);
        assertNotNull(engines.androidId);
        assertEquals(engines.androidId, received.getAndroidId());
        assertEquals(engines.imei, received.getImei());
        assertEquals(engines.macAddress, received.getMacAddress());
        assertEquals(engines.bluetoothAddress, received.getBluetoothAddress());
        assertEquals(engines.adid, received.getAdid());
    }

    @Test
    public void anIdleUsersRunningServicesAndProcessesAreListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IActivityManager2 am = IActivityManager2.Stub.asInterface(remote(serviceList(app).activityManager.asBinder()));
        // No clone of the user has a process, as after its last app is stopped.
        int user = packageManager(app).getUsers()[0];

        assertNotNull(am.getRunningServices(user, 10));
        assertNotNull(am.getRunningAppProcesses(user));
    }

    @Test
    public void eachCloneUserKeepsItsOwnBadgeCounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DAServiceList services = serviceList(app);
        IActivityManager2 am = IActivityManager2.Stub.asInterface(remote(services.activityManager.asBinder()));
        IBadgeManager badges = IBadgeManager.Stub.asInterface(remote(services.badgeManager.asBinder()));
        try {
            // Clones of two users report their unread counts.
            am.reportBadgerPackage(0, "com.a", null, 3);
            am.reportBadgerPackage(5, "com.b", null, 2);

            badges.setVuid(0);
            assertEquals(0, badges.getBadgeCount("com.b"));
            assertEquals(3, badges.getBadgeSumCount());

            // The engine starts again and reads the saved counts, each user's under its own id.
            DABadgeManager restarted = new DABadgeManager(DAActivityManager.getInstance(app));
            ReflectionHelpers.callInstanceMethod(restarted, "loadPkgBadgeCount");
            restarted.setVuid(5);
            assertEquals(2, restarted.getBadgeCount("com.b"));
        } finally {
            // The engine saves the counts in its files, which outlive this test.
            LocalPackageService.getConfigPath("badgemanager_user.ini").delete();
        }
    }

    private static PackageInfo phonePackage(String packageName, int versionCode, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + "/base.apk";
        info.applicationInfo.metaData = metaData;
        return info;
    }

    @Test
    public void aThemeForOlderVersionsOfItsTargetIsNotRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IThemeManager themes = IThemeManager.Stub.asInterface(remote(serviceList(app).themeManager.asBinder()));
        // The theme fits versions 1 to 3 of its target; the phone has version 5.
        Bundle metaData = new Bundle();
        metaData.putString("theme_target", "com.example.chat");
        metaData.putString("theme_entry", "com.example.chat.theme.Entry");
        metaData.putInt("theme_sdk_min", 1);
        metaData.putString("theme_config", "com.example.chat.theme.Config");
        metaData.putInt("theme_target_version_min", 1);
        metaData.putInt("theme_target_version_max", 3);
        shadowOf(app.getPackageManager()).installPackage(phonePackage("com.example.chat", 5, null));
        shadowOf(app.getPackageManager()).installPackage(phonePackage("com.example.chat.theme", 1, metaData));

        assertNull(themes.registerTheme("com.example.chat.theme"));
    }
}
