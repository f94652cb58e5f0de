package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.IAlarmManager}. */
public class IAlarmManager {
    public static Class<?> Class = RefClass.load(IAlarmManager.class, "android.app.IAlarmManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.IAlarmManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
