package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefObject;
import Reflection.RefStaticMethod;

import android.content.Context;

/** Mirror of {@code android.app.ContextImpl}. */
public class ContextImpl {
    public static Class<?> Class = RefClass.load(ContextImpl.class, "android.app.ContextImpl");
    @MethodParams({Context.class})
    public static RefStaticMethod<Object> getImpl;
    public static RefMethod<Object> getReceiverRestrictedContext;
    public static RefObject<String> mBasePackageName;
    public static RefObject<Object> mPackageInfo;
    public static RefObject<Object> mSync;
    @MethodParams({Context.class})
    public static RefMethod<Void> setOuterContext;
}
