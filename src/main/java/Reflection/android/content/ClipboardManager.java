package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefStaticMethod;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.content.ClipboardManager}. */
public class ClipboardManager {
    public static Class<?> Class = RefClass.load(ClipboardManager.class, "android.content.ClipboardManager");
    public static RefStaticMethod<IInterface> getService;
    public static RefStaticObject<IInterface> sService;
}
