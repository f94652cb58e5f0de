package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefStaticMethod;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.app.ActivityManagerNative}. */
public class ActivityManagerNative {
    public static Class<?> Class = RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");
    public static RefStaticObject<Object> gDefault;
    public static RefStaticMethod<IInterface> getDefault;
}
