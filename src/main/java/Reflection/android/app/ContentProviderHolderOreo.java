package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

/** Mirror of {@code android.app.ContentProviderHolder}. */
public class ContentProviderHolderOreo {
    public static Class<?> Class = RefClass.load(ContentProviderHolderOreo.class, "android.app.ContentProviderHolder");
    public static RefObject<ProviderInfo> info;
    public static RefObject<IInterface> provider;
}
