package Reflection.android.content.pm;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;
import Reflection.RefStaticInt;

/** Mirror of {@code android.content.pm.UserInfo}. */
public class UserInfo {
    public static Class<?> Class = RefClass.load(UserInfo.class, "android.content.pm.UserInfo");
    public static RefStaticInt FLAG_PRIMARY;
    @MethodParams({int.class, String.class, int.class})
    public static RefConstructor<Object> ctor;
}
