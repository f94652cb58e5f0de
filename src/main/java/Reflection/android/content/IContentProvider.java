package Reflection.android.content;

import Reflection.RefClass;

/** Mirror of {@code android.content.IContentProvider}. */
public class IContentProvider {
    public static Class<?> Class = RefClass.load(IContentProvider.class, "android.content.IContentProvider");
}
