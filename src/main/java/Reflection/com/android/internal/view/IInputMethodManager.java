package Reflection.com.android.internal.view;

import Reflection.RefClass;

/** Mirror of {@code com.android.internal.view.IInputMethodManager}. */
public class IInputMethodManager {
    public static Class<?> Class = RefClass.load(IInputMethodManager.class, "com.android.internal.view.IInputMethodManager");
}
