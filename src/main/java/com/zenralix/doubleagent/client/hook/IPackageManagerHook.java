package com.zenralix.doubleagent.client.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.IInterface;
import android.os.Process;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.client.LocalPackageService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import Reflection.android.content.ParceledListSliceJellyBeanMR2;

/**
 * A clone sees the space's packages: a package installed only in the space (a plugin) is answered
 * by the engine's package manager (LocalPackageService), and the system's answers about the
 * space's packages are rewritten for the clone (uid, data directories, component states).
 */
public class IPackageManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "package";

    private static final int ACTIVITY = 0, RECEIVER = 1, SERVICE = 2, PROVIDER = 3;

    protected IPackageManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getPackageInfo", new getInfo(true));
        mHandlers.put("getApplicationInfo", new getInfo(false));
        mHandlers.put("getActivityInfo", new getComponentInfo(ACTIVITY));
        mHandlers.put("getReceiverInfo", new getComponentInfo(RECEIVER));
        mHandlers.put("getServiceInfo", new getComponentInfo(SERVICE));
        mHandlers.put("getProviderInfo", new getComponentInfo(PROVIDER));
        mHandlers.put("queryIntentActivities", new queryIntent(ACTIVITY));
        mHandlers.put("queryIntentReceivers", new queryIntent(RECEIVER));
        mHandlers.put("queryIntentServices", new queryIntent(SERVICE));
        mHandlers.put("queryIntentContentProviders", new queryIntent(PROVIDER));
        mHandlers.put("resolveIntent", new resolveIntent(ACTIVITY));
        mHandlers.put("resolveService", new resolveIntent(SERVICE));
        mHandlers.put("resolveContentProvider", new resolveContentProvider());
        mHandlers.put("getInstalledPackages", new getInstalled(true));
        mHandlers.put("getInstalledApplications", new getInstalled(false));
        mHandlers.put("getComponentEnabledSetting", new getComponentEnabledSetting());
        mHandlers.put("setComponentEnabledSetting", new setComponentEnabledSetting());
        mHandlers.put("checkPermission", new checkPermission());
        mHandlers.put("getInstallerPackageName", new getInstallerPackageName());
        mHandlers.put("getPackagesForUid", new getPackagesForUid());
        mHandlers.put("getNameForUid", new getNameForUid());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    static LocalPackageService packages() {
        return LocalPackageService.getInstance();
    }

    /**
     * Flags are an int up to SDK 32 and a long after.
     */
    static int flags(Object[] args, int index) {
        return args.length > index && args[index] instanceof Number ? ((Number) args[index]).intValue() : 0;
    }

    static boolean isPlugin(String packageName) {
        return packageName != null && packages().isCustomInstallPluginPackage(packageName);
    }

    /**
     * The list in a result, which is a List or (from SDK 24) a ParceledListSlice; null stays null.
     */
    static List unwrap(Object result) {
        if (result == null || result instanceof List) {
            return (List) result;
        }
        return ParceledListSliceJellyBeanMR2.getList.invoke(result);
    }

    /**
     * The system's entries, then the space's, in the type the method returns.
     */
    static Object merge(Method method, List system, List plugin) {
        List all = new ArrayList();
        if (system != null) {
            all.addAll(system);
        }
        if (plugin != null) {
            all.addAll(plugin);
        }
        return method.getReturnType().isAssignableFrom(List.class) ? all : ParceledListSliceJellyBeanMR2.ctor.newInstance(all);
    }

    /**
     * The system's answer about a package of the space is rewritten for the clone.
     */
    static class SystemInfo extends HookedMethodHandler {
        @Override
        protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result, Context ctx) {
            if (result instanceof PackageInfo) {
                packages().fixPackageInfo((PackageInfo) result);
            } else if (result instanceof ApplicationInfo) {
                packages().fixApplicationInfo((ApplicationInfo) result);
            } else if (result instanceof ComponentInfo) {
                packages().fixComponentInfo((ComponentInfo) result);
            }
            return result;
        }
    }

    /**
     * getPackageInfo and getApplicationInfo: (packageName, flags, userId).
     */
    static class getInfo extends SystemInfo {
        private final boolean packageInfo;

        getInfo(boolean packageInfo) {
            this.packageInfo = packageInfo;
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            if (args[0] instanceof String && isPlugin((String) args[0])) {
                String name = (String) args[0];
                setFakedResult(packageInfo ? packages().getPluginPackageInfo(name, flags(args, 1))
                        : packages().getPluginApplicationInfo(name, flags(args, 1)));
                return true;
            }
            return false;
        }
    }

    static class getComponentInfo extends SystemInfo {
        private final int kind;

        getComponentInfo(int kind) {
            this.kind = kind;
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            ComponentName name = (ComponentName) args[0];
            if (!isPlugin(name.getPackageName())) {
                return false;
            }
            int flags = flags(args, 1);
            LocalPackageService packages = packages();
            setFakedResult(kind == ACTIVITY ? packages.getPluginActivityInfo(name, flags)
                    : kind == RECEIVER ? packages.getPluginReceiverInfo(name, flags)
                    : kind == SERVICE ? packages.getPluginServiceInfo(name, flags)
                    : packages.getPluginProviderInfo(name, flags));
            return true;
        }
    }

    static List<ResolveInfo> queryPlugin(int kind, Intent intent, String resolvedType, int flags) {
        LocalPackageService packages = packages();
        return kind == ACTIVITY ? packages.queryPluginIntentActivities(intent, resolvedType, flags)
                : kind == RECEIVER ? packages.queryPluginIntentReceivers(intent, resolvedType, flags)
                : kind == SERVICE ? packages.queryPluginIntentServices(intent, resolvedType, flags)
                : packages.queryPluginIntentProviders(intent, resolvedType, flags);
    }

    /**
     * (intent, resolvedType, flags, userId): the system's matches, rewritten, then the space's.
     */
    static class queryIntent extends HookedMethodHandler {
        private final int kind;

        queryIntent(int kind) {
            this.kind = kind;
        }

        @Override
        protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result, Context ctx) {
            List<ResolveInfo> system = unwrap(result);
            packages().fixResolveInfo(system);
            return merge(method, system, queryPlugin(kind, (Intent) args[0], (String) args[1], flags(args, 2)));
        }
    }

    /**
     * The system's best match, or else the space's first.
     */
    static class resolveIntent extends HookedMethodHandler {
        private final int kind;

        resolveIntent(int kind) {
            this.kind = kind;
        }

        @Override
        protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result, Context ctx) {
            if (result != null) {
                packages().fixResolveInfo(java.util.Collections.singletonList((ResolveInfo) result));
                return result;
            }
            List<ResolveInfo> plugin = queryPlugin(kind, (Intent) args[0], (String) args[1], flags(args, 2));
            return plugin != null && !plugin.isEmpty() ? plugin.get(0) : null;
        }
    }

    static class resolveContentProvider extends SystemInfo {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            ProviderInfo info = packages().resolvePluginContentProvider((String) args[0], flags(args, 1));
            if (info != null) {
                setFakedResult(info);
                return true;
            }
            return false;
        }
    }

    /**
     * (flags, userId): the system's packages, rewritten, then those installed only in the space.
     */
    static class getInstalled extends HookedMethodHandler {
        private final boolean packageInfo;

        getInstalled(boolean packageInfo) {
            this.packageInfo = packageInfo;
        }

        @Override
        protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result, Context ctx) {
            List system = unwrap(result);
            LocalPackageService packages = packages();
            if (system != null && packageInfo) {
                packages.fixPackageInfo((Collection<PackageInfo>) system);
            } else if (system != null) {
                packages.fixApplicationInfo((Collection<ApplicationInfo>) system);
            }
            return merge(method, system, packageInfo ? packages.getPluginInstalledPackages(flags(args, 0))
                    : packages.getPluginInstalledApplications(flags(args, 0)));
        }
    }

    static class getComponentEnabledSetting extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            ComponentName name = (ComponentName) args[0];
            if (packages().isPluginPackage(name.getPackageName())) {
                setFakedResult(packages().getComponentEnabledSetting(name));
                return true;
            }
            return false;
        }
    }

    /**
     * (component, newState, flags, userId[, callingPackage])
     */
    static class setComponentEnabledSetting extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            ComponentName name = (ComponentName) args[0];
            if (packages().isPluginPackage(name.getPackageName())) {
                packages().setComponentEnabledSetting(name, (Integer) args[1], (Integer) args[2]);
                setFakedResult(null);
                return true;
            }
            return false;
        }
    }

    /**
     * (permName, pkgName, userId)
     */
    static class checkPermission extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            if (args[1] instanceof String && packages().isPluginPackage((String) args[1])) {
                setFakedResult(packages().checkPermission((String) args[0], (String) args[1]));
                return true;
            }
            return false;
        }
    }

    static class getInstallerPackageName extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            if (packages().isPluginPackage((String) args[0])) {
                setFakedResult(packages().getInstallerName((String) args[0]));
                return true;
            }
            return false;
        }
    }

    /**
     * The uid of this process is the clone's: its packages are the clone's own.
     */
    static class getPackagesForUid extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            if ((Integer) args[0] == Process.myUid()) {
                setFakedResult(new String[]{DAClient.getInitPackage()});
                return true;
            }
            return false;
        }
    }

    static class getNameForUid extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            if ((Integer) args[0] == Process.myUid()) {
                setFakedResult(LocalActivityService.getInstance().getShareUid());
                return true;
            }
            return false;
        }
    }
}
