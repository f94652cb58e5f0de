package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.app.ContextImpl}. */
public class ContextImplKitkat {
    public static Class<?> Class = RefClass.load(ContextImplKitkat.class, "android.app.ContextImpl");
    public static RefObject<Object> mDisplayAdjustments;
    public static RefObject<String> mOpPackageName;
}
