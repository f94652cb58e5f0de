package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;

import android.os.IBinder;

import java.util.List;

/** Mirror of {@code android.app.ActivityThread}. */
public class ActivityThreadNMR1 {
    public static Class<?> Class = RefClass.load(ActivityThreadNMR1.class, "android.app.ActivityThread");
    @MethodParams({IBinder.class, List.class, boolean.class})
    public static RefMethod<Void> performNewIntents;
}
