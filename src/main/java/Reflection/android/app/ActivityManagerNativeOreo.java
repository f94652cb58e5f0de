package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IInterface;

/** Mirror of {@code android.app.ActivityManagerNative}. */
public class ActivityManagerNativeOreo {
    public static Class<?> Class = RefClass.load(ActivityManagerNativeOreo.class, "android.app.ActivityManagerNative");
    public static RefStaticMethod<IInterface> getDefault;
}
