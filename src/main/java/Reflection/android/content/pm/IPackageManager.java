package Reflection.android.content.pm;

import Reflection.RefClass;

/** Mirror of {@code android.content.pm.IPackageManager}. */
public class IPackageManager {
    public static Class<?> Class = RefClass.load(IPackageManager.class, "android.content.pm.IPackageManager");
}
