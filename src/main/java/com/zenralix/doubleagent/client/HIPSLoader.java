/*
 * Loads and starts a client container for one fixed package. If the runtime's ApplicationLoaders
 * map already holds a loader for that package, it reuses it and invokes the container's
 * initializeSandbox. Otherwise it loads client.jar from the package's app_hips data directory and
 * invokes initialize with the package name and that directory. Every failure is caught and, with
 * DEBUG set, printed, so loadHips returns normally either way.
 */
package com.zenralix.doubleagent.client;

import Reflection.android.app.ApplicationLoaders;

import android.os.Build;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HIPSLoader {
    private static final String CLIENT_JAR = "client.jar";
    /**
     * Formatted with the package name to give the directory that holds client.jar and native
     * libraries.
     */
    private static final String LIBRARY_PATTERN = "/data/data/%s/app_hips";
    private static final Set<String> hipsPackages = new HashSet<String>() {
        {
            add("com.zenralix.security");
        }
    };

    private static Method metInitialize;
    private static Method metInitializeSandbox;

    /**
     * While true, caught exceptions are printed.
     */
    private static boolean DEBUG = true;
    private static final String TAG = "LBE-Sec";

    private static ClassLoader loadClientJar(String pkg) {
        try {
            File hips = new File(String.format(LIBRARY_PATTERN, pkg));
            File dex = new File(hips, CLIENT_JAR);
            if (dex.exists()) {
                // On API 24 and later, if a dlhelper file is present in the same directory, its
                // path is passed to IOUtils.nativeHookOpenNativeLibrary before the jar is loaded.
                if (Build.VERSION.SDK_INT >= 24) {//Build.VERSION_CODES.N
                    File dl = new File(hips, "dlhelper");
                    if (dl.exists()) {
                        IOUtils.nativeHookOpenNativeLibrary(Build.VERSION.SDK_INT, dl.getAbsolutePath());
                    }
                }
                // The same directory serves as the native library path. With the system class
                // loader as parent, the jar's classes do not resolve through this app's loader.
                return new PathClassLoader(dex.getAbsolutePath(), hips.getAbsolutePath(), ClassLoader.getSystemClassLoader());
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
        // Returns null when the jar is missing or any step throws, and loadHips then does nothing
        // more.
        return null;
    }

    public static boolean isHipsController(String pkg) {
        return hipsPackages.contains(pkg);
    }

    public static void loadHips(String pkg) {
        try {
            if (isHipsController(pkg)) {
                Object loaders = ApplicationLoaders.getDefault.invoke();
                // The map, read through reflection, is keyed by package name.
                Map<String, ClassLoader> map = ApplicationLoaders.mLoaders.get(loaders);
                boolean copy = false;
                ClassLoader clsClientLoader = null;
                if (map.containsKey(pkg)) {
                    copy = true;
                    clsClientLoader = map.get(pkg);
                } else {
                    clsClientLoader = loadClientJar(pkg);
                }
                if (clsClientLoader != null) {
                    Class clsClientContainer = clsClientLoader.loadClass("com.zenralix.security.service.core.client.ClientContainer");
                    // Both methods are looked up before either is invoked, so a missing one aborts
                    // the whole load. They are invoked with a null receiver, so they must be
                    // static. Each successful load overwrites the static fields.
                    metInitialize = clsClientContainer.getDeclaredMethod("initialize", String.class, String.class);
                    metInitialize.setAccessible(true);
                    metInitializeSandbox = clsClientContainer.getDeclaredMethod("initializeSandbox");
                    metInitializeSandbox.setAccessible(true);
                    if (copy) {
                        metInitializeSandbox.invoke(null);
                    } else {
                        File hips = new File(String.format(LIBRARY_PATTERN, pkg));
                        metInitialize.invoke(null, pkg, hips.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }
}
