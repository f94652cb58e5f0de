package Reflection.android.os;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.Parcel;

/** Mirror of {@code android.os.BaseBundle}. */
public class BaseBundle {
    public static Class<?> Class = RefClass.load(BaseBundle.class, "android.os.BaseBundle");
    public static RefObject<Parcel> mParcelledData;
}
