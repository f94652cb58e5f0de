package Reflection.android.content;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.content.RestrictionsManager}. */
public class RestrictionsManager {
    public static Class<?> Class = RefClass.load(RestrictionsManager.class, "android.content.RestrictionsManager");
    public static RefObject<IInterface> mService;
}
