package Reflection.android.view;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.view.IWindowManager}. */
public class IWindowManager {
    public static Class<?> Class = RefClass.load(IWindowManager.class, "android.view.IWindowManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.view.IWindowManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
