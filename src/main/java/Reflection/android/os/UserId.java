package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.os.UserId}. */
public class UserId {
    public static Class<?> Class = RefClass.load(UserId.class, "android.os.UserId");
    public static RefStaticMethod<Integer> myUserId;
}
