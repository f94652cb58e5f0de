package Reflection.dalvik.system;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefStaticMethod;

/** Mirror of {@code dalvik.system.VMRuntime}. */
public class VMRuntime {
    public static Class<?> Class = RefClass.load(VMRuntime.class, "dalvik.system.VMRuntime");
    public static RefStaticMethod<Object> getRuntime;
    @MethodParams({int.class})
    public static RefMethod<Void> setTargetSdkVersion;
}
