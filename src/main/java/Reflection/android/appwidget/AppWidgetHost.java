package Reflection.android.appwidget;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.appwidget.AppWidgetHost}. */
public class AppWidgetHost {
    public static Class<?> Class = RefClass.load(AppWidgetHost.class, "android.appwidget.AppWidgetHost");
    public static RefStaticObject<IInterface> sService;
}
