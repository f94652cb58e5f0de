package Reflection.android.ddm;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.ddm.DdmHandleAppName}. */
public class DdmHandleAppName {
    public static Class<?> Class = RefClass.load(DdmHandleAppName.class, "android.ddm.DdmHandleAppName");
    @MethodParams({String.class})
    public static RefStaticMethod<Void> setAppName;
}
