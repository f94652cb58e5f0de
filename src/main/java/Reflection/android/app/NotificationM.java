package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import android.graphics.drawable.Icon;

/** Mirror of {@code android.app.Notification}. */
public class NotificationM {
    public static Class<?> Class = RefClass.load(NotificationM.class, "android.app.Notification");
    public static RefObject<Icon> mLargeIcon;
    public static RefObject<Icon> mSmallIcon;
}
