package Reflection.android.app;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;
import Reflection.RefObject;

import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.IActivityManager}. */
public class IActivityManager {
    public static Class<?> Class = RefClass.load(IActivityManager.class, "android.app.IActivityManager");
    @MethodParams({IBinder.class, boolean.class})
    public static RefMethod<Integer> getTaskForActivity;
    @MethodParams({IBinder.class, int.class})
    public static RefMethod<Void> setRequestedOrientation;

    /** Mirror of {@code android.app.IActivityManager.ContentProviderHolder}. */
    public static class ContentProviderHolder {
        public static Class<?> Class = RefClass.load(ContentProviderHolder.class, "android.app.IActivityManager$ContentProviderHolder");
        public static RefObject<ProviderInfo> info;
        public static RefObject<IInterface> provider;
    }
}
