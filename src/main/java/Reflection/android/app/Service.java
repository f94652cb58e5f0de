package Reflection.android.app;

import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefMethod;

/** Mirror of {@code android.app.Service}. */
public class Service {
    public static Class<?> Class = RefClass.load(Service.class, "android.app.Service");
    @MethodReflectionParams({"android.content.Context", "android.app.ActivityThread", "java.lang.String", "android.os.IBinder", "android.app.Application", "java.lang.Object"})
    public static RefMethod<Void> attach;
}
