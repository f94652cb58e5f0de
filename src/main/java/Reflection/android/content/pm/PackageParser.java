package Reflection.android.content.pm;

import Reflection.MethodParams;
import Reflection.MethodReflectionParams;
import Reflection.RefClass;
import Reflection.RefConstructor;
import Reflection.RefInt;
import Reflection.RefMethod;
import Reflection.RefObject;
import Reflection.RefStaticMethod;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.List;

/** Mirror of {@code android.content.pm.PackageParser}. */
public class PackageParser {
    public static Class<?> Class = RefClass.load(PackageParser.class, "android.content.pm.PackageParser");
    @MethodParams({String.class})
    public static RefConstructor<Object> ctor;
    @MethodParams({File.class, String.class, DisplayMetrics.class, int.class})
    public static RefMethod<Object> parsePackage;
    @MethodReflectionParams({"android.content.pm.PackageParser$Package", "int"})
    public static RefMethod<Boolean> collectCertificates;
    @MethodReflectionParams({"android.content.pm.PackageParser$Package", "int[]", "int", "long", "long"})
    public static RefStaticMethod<PackageInfo> generatePackageInfo;
    @MethodReflectionParams({"android.content.pm.PackageParser$Package", "int"})
    public static RefStaticMethod<ApplicationInfo> generateApplicationInfo;
    @MethodReflectionParams({"android.content.pm.PackageParser$Activity", "int"})
    public static RefStaticMethod<ActivityInfo> generateActivityInfo;
    @MethodReflectionParams({"android.content.pm.PackageParser$Service", "int"})
    public static RefStaticMethod<ServiceInfo> generateServiceInfo;
    @MethodReflectionParams({"android.content.pm.PackageParser$Provider", "int"})
    public static RefStaticMethod<ProviderInfo> generateProviderInfo;

    /** Mirror of {@code android.content.pm.PackageParser.Activity}. */
    public static class Activity {
        public static Class<?> Class = RefClass.load(Activity.class, "android.content.pm.PackageParser$Activity");
        public static RefObject<ActivityInfo> info;
    }

    /** Mirror of {@code android.content.pm.PackageParser.Component}. */
    public static class Component {
        public static Class<?> Class = RefClass.load(Component.class, "android.content.pm.PackageParser$Component");
        public static RefObject<String> className;
        public static RefObject<List<IntentFilter>> intents;
    }

    /** Mirror of {@code android.content.pm.PackageParser.Package}. */
    public static class Package {
        public static Class<?> Class = RefClass.load(Package.class, "android.content.pm.PackageParser$Package");
        public static RefObject<List> activities;
        public static RefObject<Bundle> mAppMetaData;
        public static RefObject<String> mSharedUserId;
        public static RefObject<Signature[]> mSignatures;
        public static RefObject<Object> mSigningDetails;
        public static RefInt mVersionCode;
        public static RefObject<String> packageName;
        public static RefObject<List> permissionGroups;
        public static RefObject<List> permissions;
        public static RefObject<List<String>> protectedBroadcasts;
        public static RefObject<List> providers;
        public static RefObject<List> receivers;
        public static RefObject<List<String>> requestedPermissions;
        public static RefObject<List> services;
    }

    /** Mirror of {@code android.content.pm.PackageParser.Permission}. */
    public static class Permission {
        public static Class<?> Class = RefClass.load(Permission.class, "android.content.pm.PackageParser$Permission");
        public static RefObject<PermissionInfo> info;
    }

    /** Mirror of {@code android.content.pm.PackageParser.PermissionGroup}. */
    public static class PermissionGroup {
        public static Class<?> Class = RefClass.load(PermissionGroup.class, "android.content.pm.PackageParser$PermissionGroup");
        public static RefObject<PermissionGroupInfo> info;
    }

    /** Mirror of {@code android.content.pm.PackageParser.Provider}. */
    public static class Provider {
        public static Class<?> Class = RefClass.load(Provider.class, "android.content.pm.PackageParser$Provider");
        public static RefObject<ProviderInfo> info;
    }

    /** Mirror of {@code android.content.pm.PackageParser.SigningDetails}. */
    public static class SigningDetails {
        public static Class<?> Class = RefClass.load(SigningDetails.class, "android.content.pm.PackageParser$SigningDetails");
        @MethodReflectionParams({"android.content.pm.Signature[]", "int"})
        public static RefConstructor<Object> ctor;
    }

    /** Mirror of {@code android.content.pm.PackageParser.Service}. */
    public static class Service {
        public static Class<?> Class = RefClass.load(Service.class, "android.content.pm.PackageParser$Service");
        public static RefObject<ServiceInfo> info;
    }
}
