package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.app.ApplicationPackageManager}. */
public class ApplicationPackageManager {
    public static Class<?> Class = RefClass.load(ApplicationPackageManager.class, "android.app.ApplicationPackageManager");
    public static RefObject<IInterface> mPM;
}
