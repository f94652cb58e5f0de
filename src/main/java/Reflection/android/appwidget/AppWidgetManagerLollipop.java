package Reflection.android.appwidget;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.appwidget.AppWidgetManager}. */
public class AppWidgetManagerLollipop {
    public static Class<?> Class = RefClass.load(AppWidgetManagerLollipop.class, "android.appwidget.AppWidgetManager");
    public static RefObject<IInterface> mService;
}
