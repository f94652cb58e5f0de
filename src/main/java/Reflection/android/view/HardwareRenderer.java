package Reflection.android.view;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import java.io.File;

/** Mirror of {@code android.view.HardwareRenderer}. */
public class HardwareRenderer {
    public static Class<?> Class = RefClass.load(HardwareRenderer.class, "android.view.HardwareRenderer");
    @MethodParams({File.class})
    public static RefStaticMethod<Void> setupDiskCache;
}
