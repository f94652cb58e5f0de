package Reflection.android.accounts;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.accounts.IAccountManager}. */
public class IAccountManager {
    public static Class<?> Class = RefClass.load(IAccountManager.class, "android.accounts.IAccountManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.accounts.IAccountManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
