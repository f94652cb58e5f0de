package Reflection.android.app;

import Reflection.RefClass;

/** Mirror of {@code android.app.INotificationManager}. */
public class INotificationManager {
    public static Class<?> Class = RefClass.load(INotificationManager.class, "android.app.INotificationManager");
}
