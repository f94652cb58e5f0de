package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.os.IVibratorService}. */
public class IVibratorService {
    public static Class<?> Class = RefClass.load(IVibratorService.class, "android.os.IVibratorService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.os.IVibratorService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
