package Reflection.android.content.pm.pkg;

import Reflection.RefClass;
import Reflection.RefStaticObject;

/** Mirror of {@code android.content.pm.pkg.FrameworkPackageUserState}. */
public class FrameworkPackageUserState {
    public static Class<?> Class = RefClass.load(FrameworkPackageUserState.class, "android.content.pm.pkg.FrameworkPackageUserState");
    public static RefStaticObject<Object> DEFAULT;
}
