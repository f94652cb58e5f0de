package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefObject;
import Reflection.RefStaticInt;
import Reflection.RefStaticMethod;
import Reflection.RefStaticObject;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/** Mirror of {@code android.app.ActivityThread}. */
public class ActivityThread {
    public static Class<?> Class = RefClass.load(ActivityThread.class, "android.app.ActivityThread");
    public static RefStaticMethod<Object> currentActivityThread;
    public static RefMethod<Handler> getHandler;
    @MethodReflectionParams({"android.content.pm.ApplicationInfo", "android.content.res.CompatibilityInfo"})
    public static RefMethod<Object> getPackageInfoNoCheck;
    public static RefObject<Object> mBoundApplication;
    public static RefObject<Handler> mH;
    public static RefObject<Application> mInitialApplication;
    public static RefObject<Instrumentation> mInstrumentation;
    public static RefObject<Map<String, WeakReference<?>>> mPackages;
    public static RefObject<Object> mProviderMap;
    public static RefStaticObject<IInterface> sPackageManager;
    @MethodParams({IBinder.class, String.class, int.class, int.class, Intent.class})
    public static RefMethod<Void> sendActivityResult;

    /**
     * Installs a provider into the running ActivityThread as the platform does for its own
     * application's providers: no holder yet, not noisy, no release needed, stable. The parameter
     * list of installProvider differs by platform, so the arguments are cut to its length.
     */
    public static void invokeInstallProvider(Object activityThread, Context context, ProviderInfo info) {
        Object[] args = {context, null, info, false, true, true};
        for (Method method : Class.getDeclaredMethods()) {
            if (method.getName().equals("installProvider")) {
                method.setAccessible(true);
                try {
                    method.invoke(activityThread, Arrays.copyOf(args, method.getParameterTypes().length));
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    /** Mirror of {@code android.app.ActivityThread.ActivityClientRecord}. */
    public static class ActivityClientRecord {
        public static Class<?> Class = RefClass.load(ActivityClientRecord.class, "android.app.ActivityThread$ActivityClientRecord");
        public static RefObject<ActivityInfo> activityInfo;
        public static RefObject<Intent> intent;
        public static RefObject<IBinder> token;
    }

    /** Mirror of {@code android.app.ActivityThread.AppBindData}. */
    public static class AppBindData {
        public static Class<?> Class = RefClass.load(AppBindData.class, "android.app.ActivityThread$AppBindData");
        public static RefObject<ApplicationInfo> appInfo;
        public static RefObject<Object> info;
        public static RefObject<String> processName;
    }

    /** Mirror of {@code android.app.ActivityThread.H}. */
    public static class H {
        public static Class<?> Class = RefClass.load(H.class, "android.app.ActivityThread$H");
        public static RefStaticInt LAUNCH_ACTIVITY;
        public static RefStaticInt RELAUNCH_ACTIVITY;
    }

    /** Mirror of {@code android.app.ActivityThread.ProviderClientRecord}. */
    public static class ProviderClientRecord {
        public static Class<?> Class = RefClass.load(ProviderClientRecord.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefObject<String> mName;
        public static RefObject<IInterface> mProvider;
    }

    /** Mirror of {@code android.app.ActivityThread.ProviderClientRecord}. */
    public static class ProviderClientRecordJB {
        public static Class<?> Class = RefClass.load(ProviderClientRecordJB.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefObject<Object> mHolder;
        public static RefObject<IInterface> mProvider;
    }

    /** Mirror of {@code android.app.ActivityThread.ProviderClientRecord}. */
    public static class ProviderClientRecordOreo extends ProviderClientRecordJB {
        public static Class<?> Class = RefClass.load(ProviderClientRecordOreo.class, "android.app.ActivityThread$ProviderClientRecord");
    }
}
