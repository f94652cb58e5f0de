/*
 * Keeps the set of registered plugin packages, saves their names to a config file, and runs one
 * controller object for each registered plugin. systemReady must run first: it creates the package
 * manager, reloads the saved names, drops those whose metadata no longer yields a config, starts
 * the plugins and subscribes to package events. mRegisteredPlugins holds the configs and is the
 * lock for them and for file writes, while mPluginControllers holds live controllers under its own
 * lock. Controllers are loaded from the plugin package's code by reflection and wrapped in
 * DAPlugin, and removing or replacing a package stops or restarts its controller.
 */
package com.zenralix.doubleagent.service.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageObserver;
import com.zenralix.doubleagent.utility.PackageManagerEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DAPluginManager implements DAPackageObserver {
    private static final String PLUGIN_CONFIG = "pluginmanager.ini";

    /**
     * Written as the first int of the file. Loading reads it and discards it without checking.
     */
    private static final int CONFIG_VERSION = 1;

    private PackageManagerEx mPackageManager;
    private Context mContext;
    /**
     * Keyed by plugin package name. It is also the monitor that guards this map and the writes to
     * the config file.
     */
    private Map<String, PluginConfig> mRegisteredPlugins;
    /**
     * Holds only plugins whose controller was created, so a registered plugin whose class failed
     * to load has no entry here.
     */
    private Map<String, DAPlugin> mPluginControllers;
    private DAActivityManager mActivityManager;

    public DAPluginManager(Context context, DAActivityManager activityManager) {
        this.mContext = context;
        this.mActivityManager = activityManager;
        mRegisteredPlugins = new HashMap<>();
        mPluginControllers = new HashMap<>();
    }

    public void systemReady() {
        mPackageManager = new PackageManagerEx(mContext, -1);
        Set<String> savedConfig = loadPluginConfigLocked();
        // The file is rewritten only when at least one saved name failed to resolve, which prunes
        // stale names from disk.
        if (updatePluginConfigLocked(savedConfig)) {
            savePluginConfigLocked();
        }
        startAllPlugins();
        // The observer is registered last, after every plugin has been started.
        mActivityManager.getPackageManager().registerPackageObserver(this);
    }

    public boolean registerPlugin(String plugin) {
        PluginConfig pluginConfig;
        synchronized (mRegisteredPlugins) {
            // Registering a name that is already registered returns true without reloading or
            // restarting it.
            if (mRegisteredPlugins.containsKey(plugin)) {
                return true;
            }
            // A null result means the package metadata gave no config, and nothing is stored or
            // saved.
            pluginConfig = PluginConfig.createFromMetadata(mPackageManager, plugin);
            if (pluginConfig == null) {
                return false;
            }
            mRegisteredPlugins.put(plugin, pluginConfig);
            savePluginConfigLocked();
        }
        // Started outside the registry lock. startPlugin takes the controller lock and skips a
        // plugin that is already running.
        startPlugin(pluginConfig);
        return true;
    }

    public void unregisterPlugin(String plugin) {
        PluginConfig pluginConfig;
        synchronized (mRegisteredPlugins) {
            // The file is rewritten even when the name was not registered.
            pluginConfig = mRegisteredPlugins.remove(plugin);
            savePluginConfigLocked();
        }
        if (pluginConfig != null) {
            stopPlugin(pluginConfig);
        }
    }

    public IBinder getPluginController(String plugin) {
        DAPlugin controller;
        synchronized (mPluginControllers) {
            controller = mPluginControllers.get(plugin);
        }
        try {
            // Any exception from the plugin, including a result that is not an IBinder, gives
            // null, the same as an unknown plugin.
            return controller != null ? controller.getPluginController() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Asks each running controller whether it should load in the given user and process, and a
     * controller that throws counts as no. Only plugins that are still registered are returned,
     * and the result is an empty array when none qualify.
     */
    public PluginConfig[] getEnabledPluginsForClient(int userId, String processName) {
        List<PluginConfig> result = new ArrayList<>();
        synchronized (mPluginControllers) {
            for (Map.Entry<String, DAPlugin> entry : mPluginControllers.entrySet()) {
                boolean shouldLoad = false;
                try {
                    shouldLoad = entry.getValue().shouldLoadInClient(userId, processName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (shouldLoad) {
                    // Here the controller lock is taken before the registry lock. No method in
                    // this class nests them in the other order.
                    synchronized (mRegisteredPlugins) {
                        PluginConfig pluginConfig = mRegisteredPlugins.get(entry.getKey());
                        if (pluginConfig != null) {
                            result.add(pluginConfig);
                        }
                    }
                }
            }
        }
        return result.toArray(new PluginConfig[result.size()]);
    }

    public PluginConfig[] getRegisteredPlugins() {
        List<PluginConfig> list = new ArrayList<>();
        // The values are copied under the lock, so callers get a snapshot they can use without
        // holding it.
        synchronized (mRegisteredPlugins) {
            for (PluginConfig plugin : mRegisteredPlugins.values()) {
                list.add(plugin);
            }
        }
        return list.toArray(new PluginConfig[list.size()]);
    }

    @Override
    public void onVirtualPackageAdded(int userId, String packageName) {

    }

    @Override
    public void onVirtualPackageRemoved(int userId, String packageName) {

    }

    @Override
    public void onSystemPackageAdded(String packageName) {

    }

    @Override
    public void onSystemPackageRemoved(String packageName) {
        // Removing the package unregisters it, which saves the file without it and calls the
        // controller's onDestroy.
        unregisterPlugin(packageName);
    }

    @Override
    public void onSystemPackageReplaced(String packageName) {
        // A replaced package gets its controller destroyed and recreated from the new code. The
        // config from registration time is kept.
        restartPlugin(packageName);
    }

    @Override
    public void onPluginPackageAdded(int userId, String packageName, boolean installed) {

    }

    @Override
    public void onPluginPackageRemoved(int userId, String packageName, boolean updating) {

    }

    @Override
    public void onPluginPackageReplaced(String packageName) {

    }

    @Override
    public void onPluginAutoUpgradeSystemPackage(String s, boolean success) {

    }

    /**
     * File layout: an int version, an int count, then that many package names as Parcel strings.
     * The marshalled Parcel overwrites the file. A write failure is only printed and leaves the
     * in-memory registry as it was.
     */
    private void savePluginConfigLocked() {
        File configFile = LocalPackageService.getConfigPath(PLUGIN_CONFIG);
        Parcel p = Parcel.obtain();
        p.writeInt(CONFIG_VERSION);
        p.writeInt(mRegisteredPlugins.size());
        for (PluginConfig config : mRegisteredPlugins.values()) {
            p.writeString(config.plugin);
        }
        try {
            FileOutputStream os = new FileOutputStream(configFile);
            try {
                os.write(p.marshall());
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.recycle();
        }
    }

    /**
     * Returns an empty set when the file is missing or unreadable, and every exception is
     * swallowed. A single read must fill the whole buffer. For example, a 100-byte file where read
     * returns 64 bytes is treated as empty.
     */
    private Set<String> loadPluginConfigLocked() {
        Set<String> plugins = new HashSet<>();
        File configFile = LocalPackageService.getConfigPath(PLUGIN_CONFIG);
        Parcel p = Parcel.obtain();
        try {
            FileInputStream is = new FileInputStream(configFile);
            byte[] buffer;
            int length;
            try {
                buffer = new byte[(int) configFile.length()];
                length = is.read(buffer);
            } finally {
                is.close();
            }
            if (length != buffer.length) {
                return plugins;
            }
            p.unmarshall(buffer, 0, buffer.length);
            p.setDataPosition(0);
            // Skips the version int.
            p.readInt();
            int pluginCount = p.readInt();
            for (int i = 0; i < pluginCount; ++i) {
                plugins.add(p.readString());
            }
        } catch (Exception e) {
        } finally {
            p.recycle();
        }
        return plugins;
    }

    /**
     * Rebuilds the registry from the saved names, and duplicate names collapse into one entry. It
     * returns true when at least one name no longer resolves to a config.
     */
    private boolean updatePluginConfigLocked(Set<String> savedConfig) {
        mRegisteredPlugins.clear();
        boolean changed = false;
        for (String plugin : savedConfig) {
            PluginConfig pluginConfig = PluginConfig.createFromMetadata(mPackageManager, plugin);
            if (pluginConfig != null) {
                mRegisteredPlugins.put(pluginConfig.plugin, pluginConfig);
            } else {
                changed = true;
            }
        }
        return changed;
    }

    private void startPlugin(PluginConfig pluginConfig) {
        synchronized (mPluginControllers) {
            DAPlugin controller = mPluginControllers.get(pluginConfig.plugin);
            // A plugin that is already running is left alone, so starting it twice still creates
            // only one controller.
            if (controller == null) {
                controller = createPluginLocked(pluginConfig);
                if (controller != null) {
                    try {
                        // A failing onCreate is only printed. The controller is still stored, so
                        // it can be queried and later gets onDestroy.
                        controller.onCreate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mPluginControllers.put(pluginConfig.plugin, controller);
                }
            }
        }
    }

    private void stopPlugin(PluginConfig pluginConfig) {
        DAPlugin controller;
        synchronized (mPluginControllers) {
            // The controller is removed under the lock, but onDestroy runs afterwards, so plugin
            // code runs without holding the lock.
            controller = mPluginControllers.remove(pluginConfig.plugin);
        }
        if (controller != null) {
            try {
                controller.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void restartPlugin(String plugin) {
        PluginConfig pluginConfig;
        synchronized (mRegisteredPlugins) {
            pluginConfig = mRegisteredPlugins.get(plugin);
        }

        // Only registered names restart. If no controller is running, stopPlugin does nothing and
        // the plugin is simply started.
        if (pluginConfig != null) {
            stopPlugin(pluginConfig);
            startPlugin(pluginConfig);
        }
    }

    private void startAllPlugins() {
        // Iterates without the registry lock. It is called from systemReady, before the package
        // observer is registered.
        for (PluginConfig pluginConfig : mRegisteredPlugins.values()) {
            startPlugin(pluginConfig);
        }
    }

    private DAPlugin createPluginLocked(PluginConfig pluginConfig) {
        DAPlugin pluginController;
        try {
            // CONTEXT_INCLUDE_CODE gives the context a class loader for the plugin package's code,
            // which is used to load the controller class.
            Context context = mContext.createPackageContext(pluginConfig.plugin, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            // Sets the parent of the plugin's class loader to this class's loader through the
            // reflection helper. Through parent-first delegation, classes the host also has
            // resolve to the host's copies.
            Reflection.java.lang.ClassLoader.parent.set(context.getClassLoader(), this.getClass().getClassLoader());
            Class<?> controllerClass = context.getClassLoader().loadClass(pluginConfig.controller);
            // The controller class must have a no-argument constructor.
            Constructor<?> ctor = controllerClass.getDeclaredConstructor();
            pluginController = new DAPlugin(ctor.newInstance());
            // attachContext gets the manager's context and a storage path for that package, and it
            // runs before startPlugin calls onCreate. A failure at any step returns null, so the
            // plugin stays registered but has no controller.
            pluginController.attachContext(mContext, LocalPackageService.getDAPluginRootPath(false, pluginConfig.plugin));
        } catch (Exception ex) {
            ex.printStackTrace();
            pluginController = null;
        }
        return pluginController;
    }

    /**
     * A package counts as a plugin only when its metadata contains all three keys. Their values
     * are not checked.
     */
    public static boolean isPluginType(ApplicationInfo ai) {
        return ai.metaData != null &&
                ai.metaData.containsKey("md_plugin_entry") &&
                ai.metaData.containsKey("md_plugin_controller") &&
                ai.metaData.containsKey("md_plugin_sdk_min");
    }
}
