package Reflection.com.android.internal.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;

import android.content.Intent;

/** Mirror of {@code com.android.internal.content.ReferrerIntent}. */
public class ReferrerIntent {
    public static Class<?> Class = RefClass.load(ReferrerIntent.class, "com.android.internal.content.ReferrerIntent");
    @MethodParams({Intent.class, String.class})
    public static RefConstructor<Object> ctor;
}
