package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;
import Reflection.RefMethod;

import java.util.List;

/** Mirror of {@code android.content.pm.ParceledListSlice}. */
public class ParceledListSliceJellyBeanMR2 {
    public static Class<?> Class = RefClass.load(ParceledListSliceJellyBeanMR2.class, "android.content.pm.ParceledListSlice");
    @MethodParams({List.class})
    public static RefConstructor<Object> ctor;
    public static RefMethod<List> getList;
}
