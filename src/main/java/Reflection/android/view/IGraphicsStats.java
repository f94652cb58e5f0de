package Reflection.android.view;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.view.IGraphicsStats}. */
public class IGraphicsStats {
    public static Class<?> Class = RefClass.load(IGraphicsStats.class, "android.view.IGraphicsStats");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.view.IGraphicsStats$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
