package Reflection.android.content.pm;

import Reflection.RefClass;
import Reflection.RefConstructor;

/** Mirror of {@code android.content.pm.PackageUserState}. */
public class PackageUserState {
    public static Class<?> Class = RefClass.load(PackageUserState.class, "android.content.pm.PackageUserState");
    public static RefConstructor<Object> ctor;
}
