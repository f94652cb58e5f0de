package Reflection.android.app.admin;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.app.admin.DevicePolicyManager}. */
public class DevicePolicyManager {
    public static Class<?> Class = RefClass.load(DevicePolicyManager.class, "android.app.admin.DevicePolicyManager");
    public static RefObject<IInterface> mService;
}
