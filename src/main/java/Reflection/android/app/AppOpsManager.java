package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.app.AppOpsManager}. */
public class AppOpsManager {
    public static Class<?> Class = RefClass.load(AppOpsManager.class, "android.app.AppOpsManager");
    public static RefObject<IInterface> mService;
}
