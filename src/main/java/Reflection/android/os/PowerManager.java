package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.os.PowerManager}. */
public class PowerManager {
    public static Class<?> Class = RefClass.load(PowerManager.class, "android.os.PowerManager");
    public static RefObject<IInterface> mService;
}
