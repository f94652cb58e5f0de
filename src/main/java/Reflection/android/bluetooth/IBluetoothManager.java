package Reflection.android.bluetooth;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.bluetooth.IBluetoothManager}. */
public class IBluetoothManager {
    public static Class<?> Class = RefClass.load(IBluetoothManager.class, "android.bluetooth.IBluetoothManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.bluetooth.IBluetoothManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
