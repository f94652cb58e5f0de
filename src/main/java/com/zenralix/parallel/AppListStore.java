package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;

import com.zenralix.parallel.model.PackageManagerDied;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For an installed app, the other installed apps signed with the same certificates (apps of one
 * maker, which may need each other inside the space). A list is kept in memory once read.
 */
public final class AppListStore {
    private static AppListStore instance;
    private final PackageManager packageManager;
    private final Map<String, String[]> cache = new HashMap<>();

    private AppListStore(Context context) {
        packageManager = context.getApplicationContext().getPackageManager();
    }

    public static synchronized AppListStore getInstance(Context context) {
        if (instance == null) {
            instance = new AppListStore(context);
        }
        return instance;
    }

    public final synchronized boolean isCached(String packageName) {
        return cache.containsKey(packageName);
    }

    public final synchronized String[] getCachedPackages(String packageName) {
        return cache.get(packageName);
    }

    /**
     * Reads and keeps the list; null when the app is not installed. Throws when the system's
     * package manager died during the read, so the caller may try again.
     */
    public final String[] loadPackages(String packageName) throws PackageManagerDied {
        try {
            PackageInfo base = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            List<String> packages = new ArrayList<>();
            for (PackageInfo info : packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
                if (!packageName.equals(info.packageName) && Arrays.equals(base.signatures, info.signatures)) {
                    packages.add(info.packageName);
                }
            }
            String[] result = packages.toArray(new String[packages.size()]);
            synchronized (this) {
                cache.put(packageName, result);
            }
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof DeadObjectException) {
                throw new PackageManagerDied(e);
            }
            throw e;
        }
    }

    /**
     * The kept list, read first when there is none; null when it cannot be read.
     */
    public final String[] getAllowedApps(String packageName) {
        if (isCached(packageName)) {
            return getCachedPackages(packageName);
        }
        try {
            return loadPackages(packageName);
        } catch (PackageManagerDied e) {
            e.printStackTrace();
            return null;
        }
    }
}
