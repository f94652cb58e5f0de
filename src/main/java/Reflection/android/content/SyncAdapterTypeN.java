package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;

/** Mirror of {@code android.content.SyncAdapterType}. */
public class SyncAdapterTypeN {
    public static Class<?> Class = RefClass.load(SyncAdapterTypeN.class, "android.content.SyncAdapterType");
    @MethodParams({String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class, String.class})
    public static RefConstructor<android.content.SyncAdapterType> ctor;
}
