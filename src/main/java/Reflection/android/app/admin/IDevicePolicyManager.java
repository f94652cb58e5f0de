package Reflection.android.app.admin;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.admin.IDevicePolicyManager}. */
public class IDevicePolicyManager {
    public static Class<?> Class = RefClass.load(IDevicePolicyManager.class, "android.app.admin.IDevicePolicyManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.admin.IDevicePolicyManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
