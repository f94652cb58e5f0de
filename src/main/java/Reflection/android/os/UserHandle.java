package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.os.UserHandle}. */
public class UserHandle {
    public static Class<?> Class = RefClass.load(UserHandle.class, "android.os.UserHandle");
    public static RefStaticMethod<Integer> getCallingUserId;
    @MethodParams({int.class})
    public static RefStaticMethod<Integer> getUserId;
}
