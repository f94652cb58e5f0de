package Reflection.android.widget;

import Reflection.RefClass;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.widget.Toast}. */
public class Toast {
    public static Class<?> Class = RefClass.load(Toast.class, "android.widget.Toast");
    public static RefStaticObject<IInterface> sService;
}
