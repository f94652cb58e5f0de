package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefObject;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.pm.ApplicationInfo;
import android.os.IInterface;

/** Mirror of {@code android.app.LoadedApk}. */
public class LoadedApk {
    public static Class<?> Class = RefClass.load(LoadedApk.class, "android.app.LoadedApk");
    public static RefObject<ApplicationInfo> mApplicationInfo;
    public static RefObject<ClassLoader> mClassLoader;
    public static RefObject<Object> mReceivers;
    @MethodParams({boolean.class, Instrumentation.class})
    public static RefMethod<Application> makeApplication;

    /** Mirror of {@code android.app.LoadedApk.ReceiverDispatcher}. */
    public static class ReceiverDispatcher {
        public static Class<?> Class = RefClass.load(ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");
        public static RefMethod<IInterface> getIIntentReceiver;
        public static RefObject<BroadcastReceiver> mReceiver;
    }
}
