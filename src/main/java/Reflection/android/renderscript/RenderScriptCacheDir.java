package Reflection.android.renderscript;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import java.io.File;

/** Mirror of {@code android.renderscript.RenderScriptCacheDir}. */
public class RenderScriptCacheDir {
    public static Class<?> Class = RefClass.load(RenderScriptCacheDir.class, "android.renderscript.RenderScriptCacheDir");
    @MethodParams({File.class})
    public static RefStaticMethod<Void> setupDiskCache;
}
