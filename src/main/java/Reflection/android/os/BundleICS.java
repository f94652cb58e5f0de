package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.Parcel;

/** Mirror of {@code android.os.Bundle}. */
public class BundleICS {
    public static Class<?> Class = RefClass.load(BundleICS.class, "android.os.Bundle");
    public static RefObject<Parcel> mParcelledData;
}
