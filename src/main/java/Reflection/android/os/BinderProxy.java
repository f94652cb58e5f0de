package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.os.BinderProxy}. */
public class BinderProxy {
    public static Class<?> Class = RefClass.load(BinderProxy.class, "android.os.BinderProxy");
    public static RefObject<Object> mObject;
    public static RefObject<Object> mOrgue;
}
