package Reflection.android.rms.resource;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.rms.resource.ReceiverResource}. */
public class ReceiverResourceM {
    public static Class<?> Class = RefClass.load(ReceiverResourceM.class, "android.rms.resource.ReceiverResource");
    public static RefObject<String[]> mWhiteList;
}
