package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefMethod;

import android.content.Intent;

/** Mirror of {@code android.app.PendingIntent}. */
public class PendingIntentJBMR2 {
    public static Class<?> Class = RefClass.load(PendingIntentJBMR2.class, "android.app.PendingIntent");
    public static RefMethod<Intent> getIntent;
}
