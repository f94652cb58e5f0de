package Reflection.android.os;

import Reflection.RefBoolean;
import Reflection.RefClass;

/** Mirror of {@code android.os.Bundle}. */
public class Bundle {
    public static Class<?> Class = RefClass.load(Bundle.class, "android.os.Bundle");
    public static RefBoolean mAllowFds;
}
