package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import android.app.NotificationChannel;

import java.util.List;

/** Mirror of {@code android.app.NotificationChannelGroup}. */
public class NotificationChannelGroup {
    public static Class<?> Class = RefClass.load(NotificationChannelGroup.class, "android.app.NotificationChannelGroup");
    public static RefObject<List<NotificationChannel>> mChannels;
    public static RefObject<CharSequence> mName;
}
