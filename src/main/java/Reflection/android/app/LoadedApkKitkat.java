package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.app.LoadedApk}. */
public class LoadedApkKitkat {
    public static Class<?> Class = RefClass.load(LoadedApkKitkat.class, "android.app.LoadedApk");
    public static RefObject<Object> mDisplayAdjustments;
}
