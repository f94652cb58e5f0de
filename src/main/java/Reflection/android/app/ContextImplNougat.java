package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.app.ContextImpl}. */
public class ContextImplNougat {
    public static Class<?> Class = RefClass.load(ContextImplNougat.class, "android.app.ContextImpl");
    public static RefObject<String> mOpPackageName;
}
