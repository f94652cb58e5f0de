package Reflection.com.android.internal.os;

import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code com.android.internal.os.BinderInternal}. */
public class BinderInternal {
    public static Class<?> Class = RefClass.load(BinderInternal.class, "com.android.internal.os.BinderInternal");
    public static RefStaticMethod<Void> joinThreadPool;
}
