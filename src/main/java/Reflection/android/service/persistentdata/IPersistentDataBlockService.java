package Reflection.android.service.persistentdata;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.service.persistentdata.IPersistentDataBlockService}. */
public class IPersistentDataBlockService {
    public static Class<?> Class = RefClass.load(IPersistentDataBlockService.class, "android.service.persistentdata.IPersistentDataBlockService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.service.persistentdata.IPersistentDataBlockService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
