package Reflection.android.hardware.display;

import Reflection.RefClass;
import Reflection.RefObject;
import Reflection.RefStaticMethod;

import android.os.IInterface;

/** Mirror of {@code android.hardware.display.DisplayManagerGlobal}. */
public class DisplayManagerGlobal {
    public static Class<?> Class = RefClass.load(DisplayManagerGlobal.class, "android.hardware.display.DisplayManagerGlobal");
    public static RefStaticMethod<Object> getInstance;
    public static RefObject<IInterface> mDm;
}
