package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;

import android.os.IBinder;

import java.util.List;

/** Mirror of {@code android.app.ActivityThread}. */
public class ActivityThreadN {
    public static Class<?> Class = RefClass.load(ActivityThreadN.class, "android.app.ActivityThread");
    @MethodParams({IBinder.class, List.class})
    public static RefMethod<Void> performNewIntents;
}
