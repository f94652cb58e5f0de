package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.content.ContentProviderNative}. */
public class ContentProviderNative {
    public static Class<?> Class = RefClass.load(ContentProviderNative.class, "android.content.ContentProviderNative");
    @MethodParams({IBinder.class})
    public static RefStaticMethod<IInterface> asInterface;
}
