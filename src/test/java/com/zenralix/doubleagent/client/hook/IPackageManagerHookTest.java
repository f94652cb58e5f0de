package com.zenralix.doubleagent.client.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.location.Geofence;
import android.location.ILocationManager;
import android.os.Binder;
import android.os.IInterface;
import android.service.persistentdata.IPersistentDataBlockService;

import com.android.internal.telephony.ITelephony;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.DeviceDdmServer;
import com.zenralix.doubleagent.client.LocalDAServiceManager;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.IUICallBack;
import com.zenralix.mdremote.common.IPackageManager2;
import com.zenralix.mdremote.service.DAServiceProviderTest;
import com.zenralix.mdremote.service.PluginInstallTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import Reflection.android.app.ActivityThread;
import Reflection.android.app.ApplicationPackageManager;
import Reflection.android.os.ServiceManager;
import Reflection.java.lang.ThreadGroupN;

/**
 * A clone's process asks the framework's services about itself: its package, which only the space
 * holds, its device identity, which is its user's own, and its location and persistent data block,
 * which the engine serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = DeviceDdmServer.class)
public class IPackageManagerHookTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ThreadGroup root = Thread.currentThread().getThreadGroup();
    private ThreadGroup[] groups;
    private int count;

    @Before
    public void keepThreadGroups() {
        while (root.getParent() != null) {
            root = root.getParent();
        }
        groups = ThreadGroupN.groups.get(root).clone();
        count = ThreadGroupN.ngroups.get(root);
    }

    /** Robolectric's package service, with the binder a device's has. */
    private static void giveSystemPackageServiceABinder(Application app) {
        IInterface system = ApplicationPackageManager.mPM.get(app.getPackageManager());
        Binder binder = new Binder();
        ApplicationPackageManager.mPM.set(app.getPackageManager(), (IInterface) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class[]{IPackageManager.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : method.invoke(system, args)));
    }

    /**
     * The clone's process sets its crash guard (which ends the process) above every thread group;
     * a device ends that process with the clone, here the JVM runs on, so the groups are put back.
     */
    @After
    public void restoreThreadGroups() {
        for (int i = 0; i < count; i++) {
            ThreadGroupN.parent.set(groups[i], root);
        }
        ThreadGroupN.groups.set(root, groups);
        ThreadGroupN.ngroups.set(root, count);
    }

    /** A device's service of the interface that records each call (but asBinder) and answers with nothing. */
    private static <T extends IInterface> T device(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (!method.getName().equals("asBinder")) {
                calls.add(method.getName());
            }
            Class<?> result = method.getReturnType();
            return result == int.class ? 0 : result == long.class ? 0L : result == boolean.class ? false : null;
        }));
    }

    @Test
    public void aCloneSeesItsPackageAndItsOwnIdentityThroughTheHookedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IPackageManager2 pm = DAServiceProviderTest.packageManager(app);
        int user = pm.getUsers()[0];
        String clone = PluginInstallTest.PACKAGE;
        PluginInstallTest.install(pm, user, tmp.getRoot());
        try {
            // The host's UI side, which the engine tells of each clone process start.
            DAActivityManager.setIUICallBack((IUICallBack) Proxy.newProxyInstance(IUICallBack.class.getClassLoader(),
                    new Class[]{IUICallBack.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0
                            : method.getReturnType() == boolean.class ? false : null));
            giveSystemPackageServiceABinder(app);
            List<String> deviceCalls = new ArrayList<>();
            ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                    device(ILocationManager.class, deviceCalls));
            ShadowServiceManager.addBinderService(IPersistentDataBlockServiceHook.SERVICE_NAME, IPersistentDataBlockService.class,
                    device(IPersistentDataBlockService.class, deviceCalls));

            // The clone's process (stub slot 0) registers with the engine and installs its hooks.
            DAClient.initialize(0);
            assertTrue(DAClient.getInstance().tryInitializeClient(app, user, clone, clone));

            PackageInfo info = ((IPackageManager) ActivityThread.sPackageManager.get()).getPackageInfo(clone, 0L, 0);
            assertEquals(clone, info.packageName);
            assertEquals(3, info.versionCode);
            // The clone's own data directory, in its user of the space.
            assertEquals(LocalPackageService.getRootDataPath(user, clone, false), info.applicationInfo.dataDir);

            // A device identity the clone reads through the framework's telephony service is its user's own.
            ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.sCache.get().get("phone"));
            assertEquals(pm.getDAUser(user).getImei(), phone.getDeviceId(clone));

            // Its location requests go to the engine's location service, not the device's.
            ILocationManager location = ILocationManager.Stub.asInterface(ServiceManager.sCache.get().get(Context.LOCATION_SERVICE));
            location.requestGeofence(Geofence.createCircle(48.2, 16.4, 100, -1), null, clone, null);
            // Its persistent data block is the engine's.
            IPersistentDataBlockService block = IPersistentDataBlockService.Stub.asInterface(
                    ServiceManager.sCache.get().get(IPersistentDataBlockServiceHook.SERVICE_NAME));
            byte[] data = {1, 2, 3};
            assertEquals(3, block.write(data));
            assertArrayEquals(data, block.read());
            assertArrayEquals(data, LocalDAServiceManager.getInstance().getPersistentStorageService().read());
            block.wipe();
            assertEquals(0, block.getDataBlockSize());
            assertEquals(new ArrayList<String>(), deviceCalls);
        } finally {
            pm.uninstallPackage(user, clone);
        }
    }
}
