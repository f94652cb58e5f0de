package Reflection.android.graphics.drawable;

import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefObject;

/** Mirror of {@code android.graphics.drawable.Icon}. */
public class Icon {
    public static Class<?> Class = RefClass.load(Icon.class, "android.graphics.drawable.Icon");
    public static RefMethod<Integer> getType;
    public static RefObject<String> mString1;
}
