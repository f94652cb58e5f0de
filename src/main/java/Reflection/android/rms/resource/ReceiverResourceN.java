package Reflection.android.rms.resource;

import Reflection.RefClass;
import Reflection.RefObject;

import java.util.List;

/** Mirror of {@code android.rms.resource.ReceiverResource}. */
public class ReceiverResourceN {
    public static Class<?> Class = RefClass.load(ReceiverResourceN.class, "android.rms.resource.ReceiverResource");
    public static RefObject<List> mWhiteList;
}
