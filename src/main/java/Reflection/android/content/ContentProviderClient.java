package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.content.ContentProviderClient}. */
public class ContentProviderClient {
    public static Class<?> Class = RefClass.load(ContentProviderClient.class, "android.content.ContentProviderClient");
    public static RefObject<IInterface> mContentProvider;
}
