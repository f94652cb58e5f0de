package Reflection.android.view;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.view.WindowManagerGlobal}. */
public class WindowManagerGlobal {
    public static Class<?> Class = RefClass.load(WindowManagerGlobal.class, "android.view.WindowManagerGlobal");
    public static RefStaticObject<IInterface> sWindowManagerService;
}
