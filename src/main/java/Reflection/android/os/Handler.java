package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.os.Handler}. */
public class Handler {
    public static Class<?> Class = RefClass.load(Handler.class, "android.os.Handler");
    public static RefObject<android.os.Handler.Callback> mCallback;
}
