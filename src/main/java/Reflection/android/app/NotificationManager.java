package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefStaticMethod;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.app.NotificationManager}. */
public class NotificationManager {
    public static Class<?> Class = RefClass.load(NotificationManager.class, "android.app.NotificationManager");
    public static RefStaticMethod<IInterface> getService;
    public static RefStaticObject<IInterface> sService;
}
