package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;
import Reflection.RefStaticMethod;

import java.util.Map;

/** Mirror of {@code android.app.ApplicationLoaders}. */
public class ApplicationLoaders {
    public static Class<?> Class = RefClass.load(ApplicationLoaders.class, "android.app.ApplicationLoaders");
    public static RefStaticMethod<Object> getDefault;
    public static RefObject<Map<String, ClassLoader>> mLoaders;
}
