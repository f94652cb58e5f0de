package Reflection.android.content.pm;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;
import Reflection.RefMethod;

import java.io.File;

/** Mirror of {@code android.content.pm.PackageParser}. */
public class PackageParserLollipop extends PackageParserJellyBean17 {
    public static Class<?> Class = RefClass.load(PackageParserLollipop.class, "android.content.pm.PackageParser");
    public static RefConstructor<Object> ctor;
    @MethodParams({File.class, int.class})
    public static RefMethod<Object> parsePackage;
}
