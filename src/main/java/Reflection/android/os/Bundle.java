package Reflection.android.os;

import Reflection.RefBoolean;
import Reflection.RefClass;

/** Mirror of {@code android.os.Bundle}. */
public class Bundle {
    public static Class<?> Class = RefClass.load(Bundle.class, "android.os.Bundle");
    public static RefBoolean mAllowFds;

    static {
        // Only the platform variant that has mAllowFds counts as present.
        if (mAllowFds == null) {
            Class = null;
        }
    }
}
