package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.app.LoadedApk}. */
public class LoadedApkICS {
    public static Class<?> Class = RefClass.load(LoadedApkICS.class, "android.app.LoadedApk");
    public static RefObject<Object> mCompatibilityInfo;
}
