/*
 * Lazily builds and caches one shared instance each of PermissionManager, PluginPackageManager and
 * ShareManager, all bound to the DAApp instance. The first call for a class constructs it, and
 * later calls return the cached object. The lookup runs under the class lock, so concurrent first
 * calls create one instance.
 */
package com.zenralix.parallel.sdk;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PermissionManager;
import com.zenralix.parallel.PluginPackageManager;
import com.zenralix.parallel.ShareManager;

import java.util.HashMap;

public final class ServiceLocator {

    private static HashMap<Class, Object> instanceCache = new HashMap<>();

    public static <T> T getInstance(Class<T> clazz) {
        synchronized (ServiceLocator.class) {
            Object instance = null;
            if (instanceCache.containsKey(clazz)) {
                instance = instanceCache.get(clazz);
            } else if (clazz == PermissionManager.class) {
                instance = new PermissionManager(DAApp.getInstance(), DAApp.getInstance().getMdServerFlag());
                instanceCache.put(clazz, instance);
            } else if (clazz == PluginPackageManager.class) {
                instance = new PluginPackageManager(DAApp.getInstance(),
                        DAApp.getInstance().getMdServerFlag());
                instanceCache.put(clazz, instance);
            } else if (clazz == ShareManager.class) {
                instance = new ShareManager(DAApp.getInstance());
                instanceCache.put(clazz, instance);
            }
            // Other classes are neither built nor cached, so null is returned.
            return (T) instance;
        }
    }
}
