package Reflection.android.bluetooth;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.bluetooth.IBluetooth}. */
public class IBluetooth {
    public static Class<?> Class = RefClass.load(IBluetooth.class, "android.bluetooth.IBluetooth");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.bluetooth.IBluetooth$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
