package Reflection.android.view;

import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefMethod;

/** Mirror of {@code android.view.DisplayAdjustments}. */
public class DisplayAdjustments {
    public static Class<?> Class = RefClass.load(DisplayAdjustments.class, "android.view.DisplayAdjustments");
    @MethodReflectionParams({"android.content.res.CompatibilityInfo"})
    public static RefMethod<Void> setCompatibilityInfo;
}
