package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import java.io.File;

/** Mirror of {@code android.app.ContextImpl}. */
public class ContextImplICS {
    public static Class<?> Class = RefClass.load(ContextImplICS.class, "android.app.ContextImpl");
    public static RefObject<File> mExternalCacheDir;
    public static RefObject<File> mExternalFilesDir;
}
