package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.os.IPowerManager}. */
public class IPowerManager {
    public static Class<?> Class = RefClass.load(IPowerManager.class, "android.os.IPowerManager");
    @MethodParams({IBinder.class, int.class})
    public static RefMethod<Void> releaseWakeLock;

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.os.IPowerManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
