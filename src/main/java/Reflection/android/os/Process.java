package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.os.Process}. */
public class Process {
    public static Class<?> Class = RefClass.load(Process.class, "android.os.Process");
    @MethodParams({String.class})
    public static RefStaticMethod<Void> setArgV0;
}
