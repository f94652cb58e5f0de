package Reflection.com.android.internal.policy;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code com.android.internal.policy.PhoneWindow}. */
public class PhoneWindow {
    public static Class<?> Class = RefClass.load(PhoneWindow.class, "com.android.internal.policy.PhoneWindow");

    /** Mirror of {@code com.android.internal.policy.PhoneWindow.WindowManagerHolder}. */
    public static class WindowManagerHolder {
        public static Class<?> Class = RefClass.load(WindowManagerHolder.class, "com.android.internal.policy.PhoneWindow$WindowManagerHolder");
        public static RefStaticObject<IInterface> sWindowManager;
    }
}
