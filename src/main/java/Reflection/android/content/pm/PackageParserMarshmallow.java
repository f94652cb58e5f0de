package Reflection.android.content.pm;

import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.content.pm.PackageInfo;

/** Mirror of {@code android.content.pm.PackageParser}. */
public class PackageParserMarshmallow extends PackageParserLollipop {
    public static Class<?> Class = RefClass.load(PackageParserMarshmallow.class, "android.content.pm.PackageParser");
    @MethodReflectionParams({"android.content.pm.PackageParser$Package", "int[]", "int", "long", "long", "java.util.Set", "android.content.pm.PackageUserState"})
    public static RefStaticMethod<PackageInfo> generatePackageInfo;
}
