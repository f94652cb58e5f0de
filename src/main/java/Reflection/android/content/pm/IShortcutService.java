package Reflection.android.content.pm;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.content.pm.IShortcutService}. */
public class IShortcutService {
    public static Class<?> Class = RefClass.load(IShortcutService.class, "android.content.pm.IShortcutService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.content.pm.IShortcutService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
