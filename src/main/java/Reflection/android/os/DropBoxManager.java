package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.os.DropBoxManager}. */
public class DropBoxManager {
    public static Class<?> Class = RefClass.load(DropBoxManager.class, "android.os.DropBoxManager");
    public static RefObject<IInterface> mService;
}
