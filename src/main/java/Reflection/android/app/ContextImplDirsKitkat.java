package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import java.io.File;

/** Mirror of {@code android.app.ContextImpl}. */
public class ContextImplDirsKitkat {
    public static Class<?> Class = RefClass.load(ContextImplDirsKitkat.class, "android.app.ContextImpl");
    public static RefObject<File[]> mExternalCacheDirs;
    public static RefObject<File[]> mExternalFilesDirs;

    static {
        // Only the platform variant that has mExternalFilesDirs counts as present.
        if (mExternalFilesDirs == null) {
            Class = null;
        }
    }
}
