package Reflection.android.appwidget;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.appwidget.AppWidgetManager}. */
public class AppWidgetManager {
    public static Class<?> Class = RefClass.load(AppWidgetManager.class, "android.appwidget.AppWidgetManager");
    public static RefStaticObject<IInterface> sService;
}
