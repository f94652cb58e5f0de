package Reflection.android.content;

import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefConstructor;

/** Mirror of {@code android.content.ContentProviderClient}. */
public class ContentProviderClientICS {
    public static Class<?> Class = RefClass.load(ContentProviderClientICS.class, "android.content.ContentProviderClient");
    @MethodReflectionParams({"android.content.ContentResolver", "android.content.IContentProvider"})
    public static RefConstructor<android.content.ContentProviderClient> ctor;
}
