package Reflection.android.hardware.location;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.hardware.location.IContextHubService}. */
public class IContextHubService {
    public static Class<?> Class = RefClass.load(IContextHubService.class, "android.hardware.location.IContextHubService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.hardware.location.IContextHubService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
