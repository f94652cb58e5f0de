/*
 * Wraps the package-manager binder from ServiceLocator for pid-scoped queries and changes inside
 * the container: package names, stats, users, intent resolution, data clearing and observer
 * registration. Most methods make one remote call. On RemoteException they print it and return a
 * fixed fallback: null for objects, false for booleans and -1 for ints. Besides the service, the
 * instance keeps two pieces of local state. One is a cached package-name array, filled by
 * getClonedPackages and emptied by clearCache. The other is a map that pairs each RemoteObserver
 * with the binder stub that registerObserver made for it.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;

import com.zenralix.mdremote.common.DAUser;
import com.zenralix.mdremote.common.IPackageManager2;
import com.zenralix.mdremote.common.IPackageObserver;
import com.zenralix.mdremote.common.RemoteObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PackageClient {
    /**
     * Volatile, so an instance assigned here is visible to other threads.
     */
    private volatile static PackageClient instance;

    private IPackageManager2 service;
    /**
     * Filled by the first getClonedPackages call whose fetch succeeds, then returned for every pid
     * until clearCache runs.
     */
    private String[] clonedPackages;
    /**
     * Lets unregisterObserver find the stub that registerObserver handed to the service for a
     * given observer.
     */
    private final Map<RemoteObserver, IPackageObserver> packageObservers = new HashMap<>();

    private PackageClient(IPackageManager2 service) {
        this.service = service;
    }

    public static PackageClient getInstance(Context context) {
        if (instance == null) {
            // Returns null while no service is available; a later call looks it up again.
            IPackageManager2 service = ServiceLocator.getPackageService(context);
            if (service != null) {
                instance = new PackageClient(service);
            }
        }
        return instance;
    }

    public final List<String> getPackageNames(int pid) {
        List<String> result = null;
        try {
            // Null is passed as the second argument, and a failed call yields null.
            result = service.getInstallPluginPackages(pid, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final int getPackageFlag(int pid, String packageName) {
        int flag = -1;
        try {
            // Returns the int from the remote uninstallPackage call as is; -1 marks a failed call.
            flag = service.uninstallPackage(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取PackageStats
     *
     * @param pid         容器标记
     * @param packageName 包名
     * @return PackageStats
     */
    public final PackageStats getPackageStats(int pid, String packageName) {
        PackageStats result = null;
        try {
            result = service.getPackageStats(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final boolean isAppInstalled(String packageName) {
        boolean result = false;
        try {
            // Takes no pid and returns the remote isLockedPackage answer for the package, or false
            // on failure.
            result = service.isLockedPackage(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取用户信息
     *
     * @param pid 容器标记
     * @return DAUser 用户信息
     */
    public final DAUser getUser(int pid) {
        DAUser user = null;
        try {
            user = service.getDAUser(pid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * @param pid         容器标记
     * @param packageName 包名
     */
    public final void resetPackage(int pid, String packageName) {
        try {
            // Calls the remote ensurePackageOptimized for the package. Nothing is returned, and a
            // failure is only printed.
            service.ensurePackageOptimized(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回userId对应的packageName
     *
     * @param pid 容器标记
     * @return packageName
     */
    public final String[] getPackagesForUser(int pid) {
        String[] result = null;
        try {
            // Takes the same pid argument as getUserPackages but makes a different remote query,
            // getInstalledPackageNames.
            result = service.getInstalledPackageNames(pid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final String[] getInstalledPackageNames(int pid) {
        String[] result = null;
        try {
            // Asks for installed names with the flag value 1, passed through unchanged.
            result = service.getInstalledPackageNamesWithFlags(pid, 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final String[] getUserPackages(int pid) {
        String[] result = null;
        try {
            // getClonedPackages caches this result.
            result = service.getAllInstalledPackageNames(pid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final int[] getUserIds() {
        int[] result = null;
        try {
            // Takes no pid and returns the service's user id array, or null on failure.
            result = service.getUsers();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final boolean isPackageHidden(int pid, String packageName) {
        boolean result = false;
        try {
            // Returns the remote isPackageStopped answer, or false on failure.
            result = service.isPackageStopped(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void registerObserver(final RemoteObserver observer) {
        // The engine's package events reach the observer's methods in the same order and shapes.
        IPackageObserver packageObserver = new IPackageObserver.Stub() {
            @Override
            public void onVirtualPackageAdded(int uid, String packageName) {
                // When the service lives in another process, these calls arrive on a binder thread
                // rather than the caller's thread.
                observer.onProgressEvent(uid, packageName);
            }

            @Override
            public void onVirtualPackageRemoved(int uid, String packageName) {
                observer.onCommandResult(uid, packageName);
            }

            @Override
            public void onSystemPackageAdded(String packageName) {
                observer.onStatusText(packageName);
            }

            @Override
            public void onSystemPackageRemoved(String packageName) {
                observer.onLogText(packageName);
            }

            @Override
            public void onPackageReplaced(String packageName) {
                observer.onErrorText(packageName);
            }

            @Override
            public void onPluginPackageAdded(int uid, String packageName, boolean replace) {
                observer.onProgressState(uid, packageName, replace);
            }

            @Override
            public void onPluginPackageRemoved(int uid, String packageName, boolean replace) {
                observer.onCommandState(uid, packageName, replace);
            }

            @Override
            public void onPluginAutoUpgradeSystemPackage(String packageName, boolean success) {
                observer.onRemoteState(packageName, success);
            }
        };
        // Stored before the remote call, so the pair remains even when registration fails.
        // Registering the same observer again overwrites its entry, which leaves only the newest
        // stub reachable for unregisterObserver.
        packageObservers.put(observer, packageObserver);
        try {
            service.registerPackageObserver(packageObserver);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void unregisterObserver(RemoteObserver observer) {
        try {
            // Removed first, so a failed remote unregister still drops the local entry; an
            // observer that was never registered is a no-op.
            IPackageObserver packageObserver = packageObservers.remove(observer);
            if (packageObserver != null) {
                service.unregisterPackageObserver(packageObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final List<PackageInfo> getInstalledPackageInfos(int pid) {
        List<PackageInfo> result = null;
        try {
            // Null is passed for the second argument and 0 for the flags; returns null on failure.
            result = service.getPluginInstalledPackages(pid, null, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final boolean isPluginPackage(int pid, String packageName) {
        boolean result = false;
        try {
            // False both when the service answers no and when the call fails.
            result = service.isPluginPackage(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final ResolveInfo resolveIntent(int pid, Intent intent) {
        ResolveInfo result = null;
        try {
            result = service.resolveIntent(pid, intent, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final android.net.Uri getPackageUri(int pid, String path, Uri res) {
        Uri result = null;
        try {
            // Returns the service's getWrappedUri result for the path and uri, or null on failure.
            result = service.getWrappedUri(pid, path, res);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final int setUserSetting(int pid, String packageName, String action, int enabled) {
        int result = -1;
        try {
            // Arguments go to installPackageWithFlags in this order: pid, package, action,
            // enabled. Its int result is returned, or -1 on failure.
            result = service.installPackageWithFlags(pid, packageName, action, enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final int getVersion() {
        int version = -1;
        try {
            // Takes the int returned by the remote installGMSPkg call, or -1 when the call fails.
            version = service.installGMSPkg();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The clone user's packages, fetched once and kept until clearCache.
     */
    public final String[] getClonedPackages(int pid) {
        // The pid is used only for the first successful fetch: getClonedPackages(0) followed by
        // getClonedPackages(1) returns the pid-0 array both times. A null fetch leaves the cache
        // empty, so the next call fetches again.
        if (clonedPackages == null) {
            clonedPackages = getUserPackages(pid);
        }
        return clonedPackages;
    }

    public final void clearCache() {
        // The next getClonedPackages call fetches afresh.
        clonedPackages = null;
    }

    /**
     * True when some clone user holds the package; false on failure.
     */
    public final boolean isCloned(String packageName) {
        List uids = null;
        try {
            // A returned list such as [10, 11] gives true; an empty list, null or a failed call
            // gives false.
            uids = service.getPackageUids(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return uids != null && !uids.isEmpty();
    }

    public final int clearPackageData(int pid, String packageName) {
        int result = -1;
        try {
            // Returns the service's result code, or -1 on failure; clearPackageCache below follows
            // the same rule.
            result = service.clearApplicationUserData(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final int clearPackageCache(int pid, String packageName) {
        int result = -1;
        try {
            result = service.deleteApplicationCacheFiles(pid, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final boolean isOnlyNative64Bit(ApplicationInfo applicationInfo) {
        boolean result = false;
        try {
            // Passes the ApplicationInfo to the service; returns false on failure.
            result = service.isOnlyNative64Bit(applicationInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
