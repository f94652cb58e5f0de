package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.content.IRestrictionsManager}. */
public class IRestrictionsManager {
    public static Class<?> Class = RefClass.load(IRestrictionsManager.class, "android.content.IRestrictionsManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.content.IRestrictionsManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
