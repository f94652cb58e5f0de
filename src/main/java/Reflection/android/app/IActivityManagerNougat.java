package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;

import android.content.Intent;
import android.os.IBinder;

/** Mirror of {@code android.app.IActivityManager}. */
public class IActivityManagerNougat {
    public static Class<?> Class = RefClass.load(IActivityManagerNougat.class, "android.app.IActivityManager");
    @MethodParams({IBinder.class, int.class, Intent.class, int.class})
    public static RefMethod<Boolean> finishActivity;
}
