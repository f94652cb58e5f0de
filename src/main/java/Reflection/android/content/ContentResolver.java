package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.content.ContentResolver}. */
public class ContentResolver {
    public static Class<?> Class = RefClass.load(ContentResolver.class, "android.content.ContentResolver");
    public static RefStaticObject<IInterface> sContentService;
}
