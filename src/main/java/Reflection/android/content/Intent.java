package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefObject;

import android.os.Bundle;
import android.os.IBinder;

/** Mirror of {@code android.content.Intent}. */
public class Intent {
    public static Class<?> Class = RefClass.load(Intent.class, "android.content.Intent");
    @MethodParams({String.class})
    public static RefMethod<IBinder> getIBinderExtra;
    public static RefObject<Bundle> mExtras;
    @MethodParams({String.class, IBinder.class})
    public static RefMethod<android.content.Intent> putExtra;
}
