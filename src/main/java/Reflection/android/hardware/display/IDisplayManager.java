package Reflection.android.hardware.display;

import Reflection.RefClass;

/** Mirror of {@code android.hardware.display.IDisplayManager}. */
public class IDisplayManager {
    public static Class<?> Class = RefClass.load(IDisplayManager.class, "android.hardware.display.IDisplayManager");
}
