package Reflection.android.os.storage;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.os.storage.IMountService}. */
public class IMountService {
    public static Class<?> Class = RefClass.load(IMountService.class, "android.os.storage.IMountService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.os.storage.IMountService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
