package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.content.ComponentName}. */
public class ComponentName {
    public static Class<?> Class = RefClass.load(ComponentName.class, "android.content.ComponentName");
    public static RefObject<String> mClass;
}
