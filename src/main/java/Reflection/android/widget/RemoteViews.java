package Reflection.android.widget;

import Reflection.RefClass;
import Reflection.RefInt;
import Reflection.RefObject;

import android.app.PendingIntent;

import java.util.List;

/** Mirror of {@code android.widget.RemoteViews}. */
public class RemoteViews {
    public static Class<?> Class = RefClass.load(RemoteViews.class, "android.widget.RemoteViews");
    public static RefObject<List> mActions;

    /** Mirror of {@code android.widget.RemoteViews.Action}. */
    public static class ActionJellyBean17 {
        public static Class<?> Class = RefClass.load(ActionJellyBean17.class, "android.widget.RemoteViews$Action");
        public static RefInt viewId;
    }

    /** Mirror of {@code android.widget.RemoteViews.SetOnClickPendingIntent}. */
    public static class SetOnClickPendingIntent {
        public static Class<?> Class = RefClass.load(SetOnClickPendingIntent.class, "android.widget.RemoteViews$SetOnClickPendingIntent");
        public static RefObject<PendingIntent> pendingIntent;
        public static RefInt viewId;
    }

    /** Mirror of {@code android.widget.RemoteViews.SetOnClickPendingIntent}. */
    public static class SetOnClickPendingIntentJellyBean17 {
        public static Class<?> Class = RefClass.load(SetOnClickPendingIntentJellyBean17.class, "android.widget.RemoteViews$SetOnClickPendingIntent");
        public static RefObject<PendingIntent> pendingIntent;
    }
}
