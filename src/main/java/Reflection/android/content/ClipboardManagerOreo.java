package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.content.ClipboardManager}. */
public class ClipboardManagerOreo {
    public static Class<?> Class = RefClass.load(ClipboardManagerOreo.class, "android.content.ClipboardManager");
    public static RefObject<IInterface> mService;
}
