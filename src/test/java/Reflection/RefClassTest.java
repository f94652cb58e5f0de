package Reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The mirror loader binds by name to the running platform's classes, as the engine's callers use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RefClassTest {

    /** Asks for an instance field as static and a static field as instance: neither binds. */
    static class WrongKinds {
        static Class<?> Class = RefClass.load(WrongKinds.class, "android.app.ActivityThread");
        static RefStaticObject<Object> mInstrumentation;
        static RefObject<Object> sPackageManager;
    }

    @Test
    public void activityThreadMirrorReadsAndWritesTheRunningThread() {
        Object thread = Reflection.android.app.ActivityThread.currentActivityThread.invoke();
        assertTrue(thread instanceof android.app.ActivityThread);
        Instrumentation original = Reflection.android.app.ActivityThread.mInstrumentation.get(thread);
        assertNotNull(original);

        Instrumentation replacement = new Instrumentation();
        Reflection.android.app.ActivityThread.mInstrumentation.set(thread, replacement);
        try {
            assertSame(replacement, Reflection.android.app.ActivityThread.mInstrumentation.get(thread));
        } finally {
            Reflection.android.app.ActivityThread.mInstrumentation.set(thread, original);
        }
    }

    @Test
    public void missingMembersAndClassesStayNull() {
        // SDK 35 dropped H.LAUNCH_ACTIVITY but kept RELAUNCH_ACTIVITY.
        assertNull(Reflection.android.app.ActivityThread.H.LAUNCH_ACTIVITY);
        assertNotNull(Reflection.android.app.ActivityThread.H.RELAUNCH_ACTIVITY);
        // android.os.UserId is gone: the class and its members are null.
        assertNull(Reflection.android.os.UserId.Class);
        assertNull(Reflection.android.os.UserId.myUserId);
        // A vendor variant counts as present only with its own member.
        assertNull(Reflection.android.app.HWLoadedApk.Class);
        assertNull(WrongKinds.mInstrumentation);
        assertNull(WrongKinds.sPackageManager);
        assertNotNull(WrongKinds.Class);
    }

    @Test
    public void overloadIsChosenByDeclaredParameterTypes() {
        // Intent has a dozen putExtra overloads; the mirror declares (String, IBinder).
        Intent intent = new Intent();
        IBinder binder = new Binder();
        Reflection.android.content.Intent.putExtra.invoke(intent, "caller", binder);
        assertSame(binder, Reflection.android.content.Intent.getIBinderExtra.invoke(intent, "caller"));
        // setAppName(String) is gone on SDK 35, setAppName(String, int) is there.
        assertNull(Reflection.android.ddm.DdmHandleAppName.setAppName);
        assertNotNull(Reflection.android.ddm.DdmHandleAppNameJBMR1.setAppName);
    }

    @Test
    public void constructorIsChosenByDeclaredParameterTypes() {
        Account account = new Account("user", "com.example");
        SyncInfo info = Reflection.android.content.SyncInfo.ctor.newInstance(7, account, "com.example.sync", 42L);
        assertEquals(account, info.account);
        assertEquals("com.example.sync", info.authority);
        assertEquals(42L, info.startTime);
        // The 7-argument SyncAdapterType constructor is gone; the 8-argument one binds.
        assertNull(Reflection.android.content.SyncAdapterType.ctor);
        assertNotNull(Reflection.android.content.SyncAdapterTypeN.ctor);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anExceptionOfTheRealMethodReachesTheCaller() {
        Reflection.android.content.SyncAdapterTypeN.ctor.newInstance(null, null, true, true, true, true, null, null);
    }

    public static class CountingProvider extends ContentProvider {
        static int created;

        @Override
        public boolean onCreate() {
            created++;
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void installProviderMatchesThePlatformSignature() {
        ProviderInfo info = new ProviderInfo();
        info.name = CountingProvider.class.getName();
        info.authority = "com.example.counting";
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        Object thread = Reflection.android.app.ActivityThread.currentActivityThread.invoke();

        Reflection.android.app.ActivityThread.invokeInstallProvider(thread, RuntimeEnvironment.getApplication(), info);

        assertEquals(1, CountingProvider.created);
    }
}
