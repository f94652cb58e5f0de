package Reflection.android.media.session;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.media.session.ISessionManager}. */
public class ISessionManager {
    public static Class<?> Class = RefClass.load(ISessionManager.class, "android.media.session.ISessionManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.media.session.ISessionManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
