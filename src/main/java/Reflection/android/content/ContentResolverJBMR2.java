package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.content.ContentResolver}. */
public class ContentResolverJBMR2 {
    public static Class<?> Class = RefClass.load(ContentResolverJBMR2.class, "android.content.ContentResolver");
    public static RefObject<String> mPackageName;
}
