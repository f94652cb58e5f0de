/*
 * Keeps a compact Parcelable snapshot of a parsed package and converts parser output into
 * framework info objects. fromPackageParser walks a DAPackageParser's activities, receivers,
 * providers and services. It records disabled component names, one cached entry per receiver, the
 * shared user id and the requested permissions. writeToParcel and the Parcel constructor store and
 * restore that snapshot. fromPackgeParserApplicationInfo and fromPackageParserPackageInfo build
 * ApplicationInfo and PackageInfo directly from a live parser. collectionParserNullPointException
 * assembles a diagnostic report from the parser, the device build and reflection on the platform
 * PackageParser, then throws it.
 */
package com.zenralix.doubleagent.service.parser;

import Reflection.android.content.pm.PackageParser;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.doubleagent.service.pm.DAPackageParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DAPackageParserCache implements Parcelable {
    public String packageName;
    public String shareUserId;
    /**
     * Holds the class names of components whose enabled flag was false, drawn from all four
     * component kinds into one set, so a name seen twice is kept once.
     */
    public Set<String> disableStaticComponents = new HashSet<String>();
    /**
     * Receiver entries in the order the parser returned them. writeToParcel allows null items,
     * which the Parcel constructor then drops.
     */
    public List<DAReceiverInfoCache> receivers = new ArrayList<DAReceiverInfoCache>();
    public long installTime;

    public List<String> requestedPermissions = new ArrayList<String>();

    private DAPackageParserCache() {
    }

    /**
     * Reads the layout writeToParcel produces: package name, install time, shared user id, a
     * counted list of disabled names, a counted list of receivers each behind a 0/1 presence flag,
     * then a counted list of permissions. For example, a receiver count of 2 with flags 1 and 0
     * yields one receiver in the list. DAPackageParserCacheDataManager stores this layout in a
     * file and reads it back only when its saved version equals VERSION, so this layout is tied to
     * that number.
     */
    protected DAPackageParserCache(Parcel in) {
        packageName = in.readString();
        installTime = in.readLong();
        shareUserId = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            disableStaticComponents.add(in.readString());
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            if (in.readInt() != 0) {
                receivers.add(DAReceiverInfoCache.CREATOR.createFromParcel(in));
            }
        }

        size = in.readInt();
        for (int i = 0; i < size; i++) {
            requestedPermissions.add(in.readString());
        }
    }

    /**
     * 收集 当出现  NullPointerException
     */
    public static void collectionParserNullPointException(DAPackageParser parser, String targetPackageName) {
        // Never returns normally. The method always ends by throwing a NullPointerException whose
        // message holds this report: the target package, the parser's package and parser objects,
        // and the device manufacturer, model, fingerprint, product and SDK level.
        StringBuffer res = new StringBuffer();
        res.append("DAParser NullPointerException").append("\n");
        res.append("error pack:").append(targetPackageName).append("\n")
                .append("  pkg:").append(parser.testGetPackage()).append("\n")
                .append("   parser:").append(parser.testGetParser()).append("\n")
                .append(" info:").append(Build.MANUFACTURER).append(", ")
                .append(Build.MODEL).append(",").append(Build.FINGERPRINT)
                .append(",").append(Build.PRODUCT).append(", ").append(Build.VERSION.SDK_INT);

        // A null activities handle on the reflection mirror means the lookup of that field did not
        // resolve, so the real declared fields of the platform PackageParser$Package are appended
        // for comparison.
        if (PackageParser.Package.activities == null) {
            //reflect fail
            res.append("\n").append("  ----- activity is null------");
            testGetAllPackgeInfo(res);
        }

        // A null parsed package points at the parse step itself, so the constructors and selected
        // methods of the platform PackageParser are listed instead.
        if (parser.testGetPackage() == null) {
            res.append("\n").append("  ----- package is null------");
            testGetAllPackageParserInfo(res);
        }

        throw new NullPointerException(res.toString());
    }

    /**
     * 测试parser.parsePackage 是否被混淆
     */
    private static void testGetAllPackageParserInfo(StringBuffer res) {
        // Appends each declared constructor's parameter types and modifier bits. For methods, it
        // appends parameter types, return type and modifiers only for those named parsePackage,
        // collectCertificates or one of the generate...Info names. A reflection failure is written
        // into the text rather than thrown, so the caller's throw still happens.
        res.append("\n");
        try {
            Class packClazz = Class.forName("android.content.pm.PackageParser");
            Constructor[] constructors = packClazz.getDeclaredConstructors();
            if (constructors != null && constructors.length > 0) {
                for (Constructor constructor : constructors) {
                    res.append("<int> : ")
                            .append(Arrays.toString(constructor.getParameterTypes())).append("  ").append(constructor.getModifiers()).append("\n");
                }
            } else {
                res.append("constructors lenth is 0").append("\n");
            }
            Method[] methods = packClazz.getDeclaredMethods();
            if (methods != null && methods.length > 0) {
                for (Method method : methods) {
                    if (TextUtils.equals(method.getName(), "parsePackage") || TextUtils.equals(method.getName(), "collectCertificates")
                            || TextUtils.equals(method.getName(), "generatePackageInfo") || TextUtils.equals(method.getName(), "generateApplicationInfo") ||
                            TextUtils.equals(method.getName(), "generateActivityInfo") ||
                            TextUtils.equals(method.getName(), "generateServiceInfo") ||
                            TextUtils.equals(method.getName(), "generateProviderInfo")
                            ) {
                        res.append(method.getName()).append(" : ")
                                .append(Arrays.toString(method.getParameterTypes())).append("  ").append(method.getReturnType()).append("  ").append(method.getModifiers()).append("\n");
                    }
                }
            } else {
                res.append("method lenth is 0");
            }
        } catch (Exception e) {
            res.append("reflect parser exp :").append(e.getMessage());
        }
    }

    /**
     * 测试 pkg是否被混淆
     */
    private static void testGetAllPackgeInfo(StringBuffer res) {

        // Lists name, type and modifier bits only for a fixed set of field names such as
        // packageName, activities and mSignatures. A reflection failure goes into the report
        // instead of propagating.
        res.append("\n");
        try {
            Class pkgClazz = Class.forName("android.content.pm.PackageParser$Package");
            Field[] fields = pkgClazz.getDeclaredFields();
            if (fields != null && fields.length > 0) {
                for (Field field : fields) {

                    if (TextUtils.equals("packageName", field.getName())
                            || TextUtils.equals("mVersionCode", field.getName())
                            || TextUtils.equals("activities", field.getName())
                            || TextUtils.equals("receivers", field.getName())
                            || TextUtils.equals("providers", field.getName())
                            || TextUtils.equals("services", field.getName())
                            || TextUtils.equals("mSharedUserId", field.getName())
                            || TextUtils.equals("protectedBroadcasts", field.getName())
                            || TextUtils.equals("mAppMetaData", field.getName())
                            || TextUtils.equals("requestedPermissions", field.getName())
                            || TextUtils.equals("mSignatures", field.getName())
                            || TextUtils.equals("permissions", field.getName())
                            || TextUtils.equals("permissionGroups", field.getName())
                            ) {
                        res.append(field.getName()).append(" : ").append(field.getType()).append(" " + field.getModifiers()).append("\n");
                    }
                }
            } else {
                res.append("fields length is 0").append("\n");
            }
        } catch (Exception e) {
            res.append("reflect exception :").append(e.getMessage()).append("\n");

        }
    }

    public static DAPackageParserCache fromPackageParser(DAPackageParser parser,
                                                         String packageName, long installTime) {
        // Returns null for a missing parser and also when the parser yields no activity list, so
        // callers get either a snapshot or nothing.
        if (parser == null) {
            return null;
        }
        DAPackageParserCache res = new DAPackageParserCache();

        res.installTime = installTime;
        res.packageName = packageName;
        res.shareUserId = parser.getShareUserId();

        List<Object> activities = parser.getActivities();
        if (activities == null) {
            return null;
        }
        for (Object component : activities) {
            // Activities contribute only their disabled names, whereas receivers below also
            // produce a DAReceiverInfoCache each, whether enabled or not.
            ActivityInfo activityInfo = DAPackageParser.getActivityInfo(component);
            if (!activityInfo.enabled) {
                res.disableStaticComponents.add(activityInfo.name);
            }
        }
        for (Object component : parser.getReceivers()) {
            ActivityInfo activityInfo = DAPackageParser.getActivityInfo(component);
            DAReceiverInfoCache cacheInfo = new DAReceiverInfoCache();
            // The process name is resolved from the component's own process name and its package
            // name, and stored on the cached receiver.
            String processName = LBEUtils.getProcessName(activityInfo.processName, activityInfo.packageName);
            cacheInfo.processName = processName;
            cacheInfo.componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            cacheInfo.intentFilters = DAPackageParser.getComponentIntentFilters(component);
            res.receivers.add(cacheInfo);
            if (!activityInfo.enabled) {
                res.disableStaticComponents.add(activityInfo.name);
            }
        }
        for (Object component : parser.getProviders()) {
            ProviderInfo providerInfo = DAPackageParser.getProviderInfo(component);
            if (!providerInfo.enabled) {
                res.disableStaticComponents.add(providerInfo.name);
            }
        }
        for (Object component : parser.getServices()) {
            ServiceInfo serviceInfo = DAPackageParser.getServiceInfo(component);
            if (!serviceInfo.enabled) {
                res.disableStaticComponents.add(serviceInfo.name);
            }
        }

        // A null permission list leaves requestedPermissions empty rather than null.
        List<String> permissions = parser.getRequestedPermissions();
        if (permissions != null) {
            res.requestedPermissions.addAll(permissions);
        }
        return res;
    }

    public static ApplicationInfo fromPackgeParserApplicationInfo(ApplicationInfo applicationInfo, DAPackageParser parser, int flags) {
        if (parser == null) {
            return null;
        }
        // Works on a copy, so the caller's ApplicationInfo is untouched. Meta-data from the parser
        // is filled in only when GET_META_DATA is requested and the copy has none; with flags 0,
        // the copy is returned as is.
        ApplicationInfo info = new ApplicationInfo(applicationInfo);
        if ((flags & PackageManager.GET_META_DATA) != 0 && info.metaData == null) {
            info.metaData = parser.getAppMetaData();
        }
        return info;
    }

    public static PackageInfo fromPackageParserPackageInfo(DAPackageParser parser, int flags) {
        if (parser == null) {
            return null;
        }


        // Only the component arrays are filled, each only when its flag is set, and every other
        // PackageInfo field keeps its default. For flags GET_ACTIVITIES | GET_SERVICES, the result
        // has activities and services arrays, while receivers and providers stay null.
        PackageInfo res = new PackageInfo();

        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            List<Object> activities = parser.getActivities();
            List<ActivityInfo> activityInfoList = new ArrayList<ActivityInfo>(activities.size());
            for (Object component : activities) {
                activityInfoList.add(DAPackageParser.getActivityInfo(component));
            }
            res.activities = activityInfoList.toArray(new ActivityInfo[activities.size()]);
        }

        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            List<Object> receivers = parser.getReceivers();
            List<ActivityInfo> receiverInfoList = new ArrayList<ActivityInfo>(receivers.size());
            for (Object component : receivers) {
                receiverInfoList.add(DAPackageParser.getActivityInfo(component));
            }
            res.receivers = receiverInfoList.toArray(new ActivityInfo[receivers.size()]);
        }

        if ((flags & PackageManager.GET_PROVIDERS) != 0) {
            List<Object> providers = parser.getProviders();
            List<ProviderInfo> providerInfoList = new ArrayList<ProviderInfo>(providers.size());
            for (Object component : providers) {
                ProviderInfo providerInfo = DAPackageParser.getProviderInfo(component);
                providerInfoList.add(providerInfo);
            }
            res.providers = providerInfoList.toArray(new ProviderInfo[providers.size()]);
        }

        if ((flags & PackageManager.GET_SERVICES) != 0) {
            List<Object> services = parser.getServices();
            List<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>(services.size());
            for (Object component : services) {
                serviceInfoList.add(DAPackageParser.getServiceInfo(component));
            }
            res.services = serviceInfoList.toArray(new ServiceInfo[services.size()]);
        }
        return res;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field by field. The disabled set is
        // written in HashSet iteration order, so a set read back has the same members but no fixed
        // order.
        dest.writeString(packageName);
        dest.writeLong(installTime);
        dest.writeString(shareUserId);
        dest.writeInt(disableStaticComponents.size());
        for (String item : disableStaticComponents) {
            dest.writeString(item);
        }
        dest.writeInt(receivers.size());
        for (int i = 0; i < receivers.size(); i++) {
            DAReceiverInfoCache cacheInfo = receivers.get(i);
            // Each receiver is preceded by 1 or 0 so that null entries keep the count consistent;
            // the reader skips the 0 entries.
            if (cacheInfo == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                cacheInfo.writeToParcel(dest, flags);
            }
        }

        dest.writeInt(requestedPermissions.size());
        for (String item : requestedPermissions) {
            dest.writeString(item);
        }
    }

    public static final Creator<DAPackageParserCache> CREATOR = new Creator<DAPackageParserCache>() {
        @Override
        public DAPackageParserCache createFromParcel(Parcel in) {
            return new DAPackageParserCache(in);
        }

        @Override
        public DAPackageParserCache[] newArray(int size) {
            return new DAPackageParserCache[size];
        }
    };
}
