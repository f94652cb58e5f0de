package Reflection.android.content.pm;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code android.content.pm.ApplicationInfo}. */
public class ApplicationInfoL {
    public static Class<?> Class = RefClass.load(ApplicationInfoL.class, "android.content.pm.ApplicationInfo");
    public static RefObject<String> primaryCpuAbi;
    public static RefObject<String> scanPublicSourceDir;
    public static RefObject<String> scanSourceDir;
    public static RefObject<String> secondaryCpuAbi;
    public static RefObject<String[]> splitPublicSourceDirs;
    public static RefObject<String[]> splitSourceDirs;
}
