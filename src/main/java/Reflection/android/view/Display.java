package Reflection.android.view;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.view.Display}. */
public class Display {
    public static Class<?> Class = RefClass.load(Display.class, "android.view.Display");
    public static RefStaticObject<IInterface> sWindowManager;
}
