package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.os.UserManager}. */
public class UserManager {
    public static Class<?> Class = RefClass.load(UserManager.class, "android.os.UserManager");
    public static RefObject<IInterface> mService;
}
