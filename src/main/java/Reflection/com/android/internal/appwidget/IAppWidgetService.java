package Reflection.com.android.internal.appwidget;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code com.android.internal.appwidget.IAppWidgetService}. */
public class IAppWidgetService {
    public static Class<?> Class = RefClass.load(IAppWidgetService.class, "com.android.internal.appwidget.IAppWidgetService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "com.android.internal.appwidget.IAppWidgetService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
