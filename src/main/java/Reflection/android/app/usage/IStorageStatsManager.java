package Reflection.android.app.usage;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.usage.IStorageStatsManager}. */
public class IStorageStatsManager {
    public static Class<?> Class = RefClass.load(IStorageStatsManager.class, "android.app.usage.IStorageStatsManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.usage.IStorageStatsManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
