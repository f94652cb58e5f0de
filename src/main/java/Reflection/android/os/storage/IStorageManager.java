package Reflection.android.os.storage;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.os.storage.IStorageManager}. */
public class IStorageManager {
    public static Class<?> Class = RefClass.load(IStorageManager.class, "android.os.storage.IStorageManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.os.storage.IStorageManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
