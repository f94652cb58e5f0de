package Reflection.android.location;

import Reflection.RefClass;
import Reflection.RefLong;
import Reflection.RefObject;

/** Mirror of {@code android.location.LocationRequest}. */
public class LocationRequest {
    public static Class<?> Class = RefClass.load(LocationRequest.class, "android.location.LocationRequest");
    public static RefLong mInterval;
    public static RefObject<String> mProvider;
}
