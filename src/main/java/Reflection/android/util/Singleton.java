package Reflection.android.util;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.util.Singleton}. */
public class Singleton {
    public static Class<?> Class = RefClass.load(Singleton.class, "android.util.Singleton");
    public static RefObject<Object> mInstance;
}
