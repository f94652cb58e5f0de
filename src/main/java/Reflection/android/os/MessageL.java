package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.os.Message}. */
public class MessageL {
    public static Class<?> Class = RefClass.load(MessageL.class, "android.os.Message");
    @MethodParams({int.class})
    public static RefStaticMethod<Void> updateCheckRecycle;
}
