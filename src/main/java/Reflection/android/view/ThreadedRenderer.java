package Reflection.android.view;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import java.io.File;

/** Mirror of {@code android.view.ThreadedRenderer}. */
public class ThreadedRenderer {
    public static Class<?> Class = RefClass.load(ThreadedRenderer.class, "android.view.ThreadedRenderer");
    @MethodParams({File.class})
    public static RefStaticMethod<Void> setupDiskCache;
}
