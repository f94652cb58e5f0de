package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefStaticObject;

/** Mirror of {@code android.app.ActivityManager}. */
public class ActivityManagerOreo {
    public static Class<?> Class = RefClass.load(ActivityManagerOreo.class, "android.app.ActivityManager");
    public static RefStaticObject<Object> IActivityManagerSingleton;
}
