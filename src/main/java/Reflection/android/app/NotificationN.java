package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.content.Context;

/** Mirror of {@code android.app.Notification}. */
public class NotificationN {
    public static Class<?> Class = RefClass.load(NotificationN.class, "android.app.Notification");

    /** Mirror of {@code android.app.Notification.Builder}. */
    public static class Builder {
        public static Class<?> Class = RefClass.load(Builder.class, "android.app.Notification$Builder");
        @MethodParams({Context.class, android.app.Notification.class})
        public static RefStaticMethod<android.app.Notification.Builder> recoverBuilder;
    }
}
