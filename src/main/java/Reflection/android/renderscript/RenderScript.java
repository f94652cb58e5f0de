package Reflection.android.renderscript;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import java.io.File;

/** Mirror of {@code android.renderscript.RenderScript}. */
public class RenderScript {
    public static Class<?> Class = RefClass.load(RenderScript.class, "android.renderscript.RenderScript");
    @MethodParams({File.class})
    public static RefStaticMethod<Void> setupDiskCache;
}
