package Reflection.android.location;

import android.location.Location;
import android.os.Bundle;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefMethod;

/** Mirror of {@code android.location.ILocationListener}: the calls it had before Android 12. */
public class ILocationListener {
    public static Class<?> Class = RefClass.load(ILocationListener.class, "android.location.ILocationListener");
    @MethodParams({Location.class})
    public static RefMethod<Void> onLocationChanged;
    @MethodParams({String.class, int.class, Bundle.class})
    public static RefMethod<Void> onStatusChanged;
}
