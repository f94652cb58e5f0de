package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.app.LoadedApk}. */
public class HWLoadedApk {
    public static Class<?> Class = RefClass.load(HWLoadedApk.class, "android.app.LoadedApk");
    public static RefObject<Object> mReceiverResource;

    static {
        // Only the platform variant that has mReceiverResource counts as present.
        if (mReceiverResource == null) {
            Class = null;
        }
    }
}
