package Reflection.android.ddm;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.ddm.DdmHandleAppName}. */
public class DdmHandleAppNameJBMR1 {
    public static Class<?> Class = RefClass.load(DdmHandleAppNameJBMR1.class, "android.ddm.DdmHandleAppName");
    @MethodParams({String.class, int.class})
    public static RefStaticMethod<Void> setAppName;
}
