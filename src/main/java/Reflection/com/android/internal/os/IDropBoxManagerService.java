package Reflection.com.android.internal.os;

import Reflection.RefClass;

/** Mirror of {@code com.android.internal.os.IDropBoxManagerService}. */
public class IDropBoxManagerService {
    public static Class<?> Class = RefClass.load(IDropBoxManagerService.class, "com.android.internal.os.IDropBoxManagerService");
}
