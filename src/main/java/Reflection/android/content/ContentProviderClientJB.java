package Reflection.android.content;

import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefConstructor;

/** Mirror of {@code android.content.ContentProviderClient}. */
public class ContentProviderClientJB {
    public static Class<?> Class = RefClass.load(ContentProviderClientJB.class, "android.content.ContentProviderClient");
    @MethodReflectionParams({"android.content.ContentResolver", "android.content.IContentProvider", "boolean"})
    public static RefConstructor<android.content.ContentProviderClient> ctor;
}
