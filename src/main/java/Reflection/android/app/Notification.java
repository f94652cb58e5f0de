package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;

import android.app.PendingIntent;
import android.content.Context;

/** Mirror of {@code android.app.Notification}. */
public class Notification {
    public static Class<?> Class = RefClass.load(Notification.class, "android.app.Notification");
    @MethodParams({Context.class, CharSequence.class, CharSequence.class, PendingIntent.class})
    public static RefMethod<Void> setLatestEventInfo;
}
