package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.os.IUserManager}. */
public class IUserManager {
    public static Class<?> Class = RefClass.load(IUserManager.class, "android.os.IUserManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.os.IUserManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
