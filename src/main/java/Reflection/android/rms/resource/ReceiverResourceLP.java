package Reflection.android.rms.resource;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.rms.resource.ReceiverResource}. */
public class ReceiverResourceLP {
    public static Class<?> Class = RefClass.load(ReceiverResourceLP.class, "android.rms.resource.ReceiverResource");
    public static RefObject<Object> mResourceConfig;
}
