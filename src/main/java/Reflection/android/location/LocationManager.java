package Reflection.android.location;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.location.LocationManager}. */
public class LocationManager {
    public static Class<?> Class = RefClass.load(LocationManager.class, "android.location.LocationManager");
    public static RefObject<IInterface> mService;
}
