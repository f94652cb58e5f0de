package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.content.IContentService}. */
public class IContentService {
    public static Class<?> Class = RefClass.load(IContentService.class, "android.content.IContentService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.content.IContentService$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
