package Reflection.android.view;

import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefMethod;

/** Mirror of {@code android.view.CompatibilityInfoHolder}. */
public class CompatibilityInfoHolder {
    public static Class<?> Class = RefClass.load(CompatibilityInfoHolder.class, "android.view.CompatibilityInfoHolder");
    @MethodReflectionParams({"android.content.res.CompatibilityInfo"})
    public static RefMethod<Void> set;
}
