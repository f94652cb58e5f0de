package Reflection.android.content.res;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;

import android.content.pm.ApplicationInfo;

/** Mirror of {@code android.content.res.CompatibilityInfo}. */
public class CompatibilityInfo {
    public static Class<?> Class = RefClass.load(CompatibilityInfo.class, "android.content.res.CompatibilityInfo");
    @MethodParams({ApplicationInfo.class, int.class, int.class, boolean.class})
    public static RefConstructor<Object> ctor;
}
