package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.ISearchManager}. */
public class ISearchManager {
    public static Class<?> Class = RefClass.load(ISearchManager.class, "android.app.ISearchManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.ISearchManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
