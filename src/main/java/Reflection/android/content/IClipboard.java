package Reflection.android.content;

import Reflection.RefClass;

/** Mirror of {@code android.content.IClipboard}. */
public class IClipboard {
    public static Class<?> Class = RefClass.load(IClipboard.class, "android.content.IClipboard");
}
