/*
 * Keeps a registry of theme packages, each bound to one target app, and for each user which
 * registered theme is enabled on which target, and saves both to a config file through a Parcel.
 * systemReady must run first: it creates the package manager that later lookups use, loads the
 * saved state, subscribes to package events and removes stale entries. registerTheme builds a
 * ThemeConfig from package meta-data and keeps it only when the installed target's versionCode
 * fits its bounds. enableTheme stops the target and, through checkThemeEnabledSettings and
 * doEnableTheme, loads the theme's entry class and calls onEnable. Two locks guard the shared
 * maps, and save paths take the mEnabledThemes lock inside the mRegisteredThemes lock.
 */
package com.zenralix.doubleagent.service.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAPackageObserver;
import com.zenralix.doubleagent.utility.PackageManagerEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DAThemeManager implements DAPackageObserver {
    private static final String THEME_CONFIG = "thememanager.ini";
    private static final int CONFIG_VERSION = 1;

    /**
     * All four meta-data keys must be present; their values are not read or checked here.
     */
    public static boolean isThemePluginType(ApplicationInfo applicationInfo) {
        Bundle metaData = applicationInfo.metaData;
        return metaData != null
            && metaData.containsKey("theme_target")
            && metaData.containsKey("theme_entry")
            && metaData.containsKey("theme_sdk_min")
            && metaData.containsKey("theme_config");
    }

    /**
     * SUCCESS is zero and every error code is negative, which is why getEnabledTheme treats any
     * result below zero as failure.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_THEME_NOT_FOUND = -2;
    public static final int ERROR_TARGET_NOT_THEMED = -3;
    public static final int ERROR_TARGET_NOT_FOUND = -4;
    public static final int ERROR_USER_NOT_FOUND = -5;
    public static final int ERROR_TARGET_VERSION_ERR = -6;

    private Context mContext;
    private DAActivityManager mDAActivityManager;
    private PackageManager mPackageManager;

    /**
     * Theme package name to its config; a theme is registered at most once.
     */
    private Map<String, ThemeConfig> mRegisteredThemes;
    /**
     * User id to a map of target package to theme package name, so each user has at most one theme
     * per target.
     */
    private SparseArray<Map<String, String>> mEnabledThemes;

    public DAThemeManager(Context context, DAActivityManager mDAActivityManager) {
        mContext = context;
        this.mDAActivityManager = mDAActivityManager;
        mRegisteredThemes = new HashMap<>();
        mEnabledThemes = new SparseArray<>();
    }

    public void systemReady() {
        // mPackageManager is assigned only here, so registerTheme, checkTargetVersion and the
        // replace callbacks depend on systemReady having run.
        mPackageManager = new PackageManagerEx(mContext, -1);
        // Loading clears both maps before reading, so in-memory state always starts from the file.
        loadThemeConfigLocked();
        mDAActivityManager.getPackageManager().registerPackageObserver(this);
        // The file is rewritten only when pruning removed something.
        if (updateThemeConfigLocked()) {
            saveThemeConfigLocked();
        }
    }

    /**
     * A theme that is already registered is returned without re-reading its meta-data. A new one
     * is kept and saved at once only if its config could be built and the target version check
     * passes; otherwise null is returned and nothing is stored.
     */
    public ThemeConfig registerTheme(String theme) {
        synchronized (mRegisteredThemes) {
            if (mRegisteredThemes.containsKey(theme)) {
                return mRegisteredThemes.get(theme);
            } else {
                ThemeConfig config = ThemeConfig.createFromMetadata(mPackageManager, theme);
                if (config != null && checkTargetVersion(config.target, config.targetMinVersion, config.targetMaxVersion)) {
                    mRegisteredThemes.put(theme, config);
                    saveThemeConfigLocked();
                    return config;
                } else {
                    return null;
                }
            }
        }
    }

    private boolean checkTargetVersion(String target, int minVersion, int maxVersion) {
        if (target != null) {
            try {
                PackageInfo pi = mPackageManager.getPackageInfo(target, 0);
                if (pi != null) {
                    // A maxVersion of zero or less means no upper bound. Example: min 10, max 0,
                    // installed versionCode 12 gives true; with max 11 it gives false.
                    return pi.versionCode >= minVersion && (maxVersion <= 0 || pi.versionCode <= maxVersion);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A null target, a missing package or a null PackageInfo all count as a failed check.
        return false;
    }

    /**
     * Does nothing if the theme was not registered. Otherwise every user's entry whose target
     * currently points at this theme is removed, the theme's plugin directory is deleted and the
     * file is saved.
     */
    public void unregisterTheme(String theme) {
        ThemeConfig themeConfig = null;
        synchronized (mRegisteredThemes) {
            themeConfig = mRegisteredThemes.remove(theme);
        }

        if (themeConfig != null) {
            synchronized (mEnabledThemes) {
                for (int n = 0; n < mEnabledThemes.size(); n++) {
                    Map<String, String> themeMap = mEnabledThemes.valueAt(n);
                    if (theme.equals(themeMap.get(themeConfig.target))) {
                        themeMap.remove(themeConfig.target);
                        if (themeMap.size() == 0) {
                            // Decrementing n after removeAt keeps the loop from skipping the entry
                            // that shifts into slot n.
                            mEnabledThemes.removeAt(n--);
                        }
                    }
                }
            }

            // The same directory is handed to the theme in doEnableTheme, so anything the theme
            // stored there is deleted with it.
            String themeConfigPath = LocalPackageService.getDAPluginRootPath(false, theme);
            IOUtils.nativeRmDir(themeConfigPath);

            synchronized (mRegisteredThemes) {
                saveThemeConfigLocked();
            }
        }
    }

    /**
     * Checks run in a fixed order (user exists, theme registered, target installed as a plugin for
     * that user, target version), and the first failure's code is returned.
     */
    public int enableTheme(int userId, String theme) {
        if (mDAActivityManager.getPackageManager().getDAUser(userId) == null) {
            return ERROR_USER_NOT_FOUND;
        }

        ThemeConfig config;
        synchronized (mRegisteredThemes) {
            config = mRegisteredThemes.get(theme);
        }
        if (config == null) {
            return ERROR_THEME_NOT_FOUND;
        } else if (!mDAActivityManager.getPackageManager().isPluginPackage(userId, config.target)) {
            return ERROR_TARGET_NOT_FOUND;
        } else {
            if (!checkTargetVersion(config.target, config.targetMinVersion, config.targetMaxVersion)) {
                return ERROR_TARGET_VERSION_ERR;
            }
            // The target is stopped before any theme code runs, whatever the result turns out to
            // be.
            mDAActivityManager.forceStopPackage(userId, config.target);
            boolean saveSettings = false;
            Map<String, String> themeMap;
            String enabledTheme;
            synchronized (mEnabledThemes) {
                themeMap = mEnabledThemes.get(userId);
                if (themeMap == null) {
                    themeMap = new HashMap<>();
                    mEnabledThemes.put(userId, themeMap);
                }
                enabledTheme = themeMap.get(config.target);
            }
            // forceEnable is true when a different theme is being switched in, so onEnable runs
            // even with unchanged APK timestamps. Re-enabling the same theme reruns it only if a
            // timestamp changed.
            int result = checkThemeEnabledSettings(userId, config.target, theme, config, !TextUtils.equals(theme, enabledTheme));
            // The user's map is updated only after success, so a failed enable leaves the previous
            // theme recorded.
            if (result == SUCCESS && !theme.equals(enabledTheme)) {
                synchronized (mEnabledThemes) {
                    themeMap.put(config.target, theme);
                }
                saveSettings = true;
            }
            if (saveSettings) {
                synchronized (mRegisteredThemes) {
                    saveThemeConfigLocked();
                }
            }
            return result;
        }
    }

    /**
     * Only removes the record; no theme code is called. SUCCESS is returned even when nothing was
     * enabled, and the file is rewritten only when an entry was actually removed.
     */
    public int disableTheme(int userId, String target) {
        if (mDAActivityManager.getPackageManager().getDAUser(userId) == null) {
            return ERROR_USER_NOT_FOUND;
        }

        if (!mDAActivityManager.getPackageManager().isPluginPackage(userId, target)) {
            return ERROR_TARGET_NOT_FOUND;
        }

        boolean saveSettings = false;
        synchronized (mEnabledThemes) {
            Map<String, String> themeMap = mEnabledThemes.get(userId);
            if (themeMap != null) {
                saveSettings = themeMap.remove(target) != null;
                // Empty per-user maps are dropped so saves never write users with no entries.
                if (themeMap.size() == 0) {
                    mEnabledThemes.remove(userId);
                }
            }
        }

        if (saveSettings) {
            synchronized (mRegisteredThemes) {
                saveThemeConfigLocked();
            }
        }

        return SUCCESS;
    }

    /**
     * Same as disableTheme but without the isPluginPackage check; the package-removal callbacks
     * use it.
     */
    private int removeTheme(int userId, String target) {
        if (mDAActivityManager.getPackageManager().getDAUser(userId) == null) {
            return ERROR_USER_NOT_FOUND;
        }

        boolean saveSettings = false;
        synchronized (mEnabledThemes) {
            Map<String, String> themeMap = mEnabledThemes.get(userId);
            if (themeMap != null) {
                saveSettings = themeMap.remove(target) != null;
                if (themeMap.size() == 0) {
                    mEnabledThemes.remove(userId);
                }
            }
        }

        if (saveSettings) {
            synchronized (mRegisteredThemes) {
                saveThemeConfigLocked();
            }
        }

        return SUCCESS;
    }

    /**
     * When doCheck is true, the stored settings are re-validated without forcing, so onEnable
     * reruns only if an APK timestamp changed. Any failure disables the theme for that target and
     * returns null.
     */
    public ThemeConfig getEnabledTheme(int userId, String target, boolean doCheck) {
        String theme;
        synchronized (mEnabledThemes) {
            Map<String, String> themeMap = mEnabledThemes.get(userId);
            theme = themeMap == null ? null : themeMap.get(target);
        }

        if (theme == null) {
            return null;
        } else {
            ThemeConfig config;
            synchronized (mRegisteredThemes) {
                config = mRegisteredThemes.get(theme);
            }
            if (config == null) {
                return null;
            } else if (doCheck) {
                int ret = checkThemeEnabledSettings(userId, target, theme, config, false);
                if (ret < 0) {
                    disableTheme(userId, target);
                    return null;
                }
            }
            return config;
        }
    }

    public ThemeConfig[] getRegisteredThemes(String target) {
        List<ThemeConfig> list = new ArrayList<>();
        synchronized (mRegisteredThemes) {
            for (ThemeConfig c : mRegisteredThemes.values()) {
                if (c.target.equals(target)) {
                    list.add(c);
                }
            }
        }
        // The result is empty, never null, when no registered theme names this target.
        return list.toArray(new ThemeConfig[list.size()]);
    }

    @Override
    public void onVirtualPackageAdded(int userId, String packageName) {

    }

    /**
     * The removed package is treated as a target, so only that user's theme entry for it is
     * dropped.
     */
    @Override
    public void onVirtualPackageRemoved(int userId, String packageName) {
        removeTheme(userId, packageName);
    }

    @Override
    public void onSystemPackageAdded(String packageName) {

    }

    /**
     * A removed system package is treated as a theme and fully unregistered.
     */
    @Override
    public void onSystemPackageRemoved(String packageName) {
        unregisterTheme(packageName);
    }

    /**
     * Only themes that are already registered are refreshed. If the new meta-data fails to build a
     * config or fails the version check, the old config stays. The file is not rewritten here.
     */
    @Override
    public void onSystemPackageReplaced(String packageName) {
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (isThemePluginType(applicationInfo)) {
                synchronized (mRegisteredThemes) {
                    if (!mRegisteredThemes.containsKey(packageName)) {
                        return;
                    }
                    ThemeConfig themeConfig = ThemeConfig.createFromMetadata(mPackageManager, packageName);
                    if (themeConfig != null) {
                        if (checkTargetVersion(themeConfig.target, themeConfig.targetMinVersion, themeConfig.targetMaxVersion)) {
                            mRegisteredThemes.put(packageName, themeConfig);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPluginPackageAdded(int userId, String packageName, boolean coldStartup) {

    }

    @Override
    public void onPluginPackageRemoved(int userId, String packageName, boolean coldStartup) {
        removeTheme(userId, packageName);
    }

    /**
     * Same refresh rule as onSystemPackageReplaced, for plugin packages.
     */
    @Override
    public void onPluginPackageReplaced(String packageName) {
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (isThemePluginType(applicationInfo)) {
                synchronized (mRegisteredThemes) {
                    if (!mRegisteredThemes.containsKey(packageName)) {
                        return;
                    }
                    ThemeConfig themeConfig = ThemeConfig.createFromMetadata(mPackageManager, packageName);
                    if (themeConfig != null) {
                        if (checkTargetVersion(themeConfig.target, themeConfig.targetMinVersion, themeConfig.targetMaxVersion)) {
                            mRegisteredThemes.put(packageName, themeConfig);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPluginAutoUpgradeSystemPackage(String packageName, boolean reInstall) {

    }

    /**
     * Layout is: version, theme count, then each theme's name and two timestamps, then user count,
     * and per user the id, entry count and target/theme string pairs. loadThemeConfigLocked reads
     * the same order. Write errors are only logged.
     */
    private void saveThemeConfigLocked() {
        File configPath = LocalPackageService.getConfigPath(THEME_CONFIG);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(CONFIG_VERSION);
        parcel.writeInt(mRegisteredThemes.size());
        for (ThemeConfig config : mRegisteredThemes.values()) {
            parcel.writeString(config.theme);
            parcel.writeLong(config.lastModified);
            parcel.writeLong(config.targetLastModified);
        }
        synchronized (mEnabledThemes) {
            parcel.writeInt(mEnabledThemes.size());
            for (int n = 0; n < mEnabledThemes.size(); n++) {
                parcel.writeInt(mEnabledThemes.keyAt(n));
                Map<String, String> themeMap = mEnabledThemes.valueAt(n);
                parcel.writeInt(themeMap.size());
                for (Map.Entry<String, String> e : themeMap.entrySet()) {
                    parcel.writeString(e.getKey());
                    parcel.writeString(e.getValue());
                }
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(configPath);
            fos.write(parcel.marshall());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A missing or unreadable file leaves both maps empty. An exception part way through keeps
     * whatever entries were read before it.
     */
    private void loadThemeConfigLocked() {
        mRegisteredThemes.clear();
        mEnabledThemes.clear();
        File configPath = LocalPackageService.getConfigPath(THEME_CONFIG);
        Parcel parcel = Parcel.obtain();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configPath);
            byte[] data = new byte[(int) configPath.length()];
            int size = fis.read(data);
            fis.close();
            // A short read aborts before parsing, so the maps stay empty.
            if (size != data.length) return;

            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);

            int version = parcel.readInt();
            size = parcel.readInt();
            for (int n = 0; n < size; n++) {
                // Entries for which no config is returned are skipped and not registered.
                ThemeConfig config = ThemeConfig.createFromPersistentParcel(parcel, mPackageManager);
                if (config != null) {
                    mRegisteredThemes.put(config.theme, config);
                }
            }
            size = parcel.readInt();
            for (int n = 0; n < size; n++) {
                int userId = parcel.readInt();
                int count = parcel.readInt();
                Map<String, String> themeMap = new HashMap<>();
                for (int i = 0; i < count; i++) {
                    String key = parcel.readString();
                    String value = parcel.readString();
                    themeMap.put(key, value);
                }
                mEnabledThemes.put(userId, themeMap);
            }
        } catch (Exception e) {
        } finally {
            parcel.recycle();
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs without taking either lock. An entry is dropped when its user no longer exists, its
     * theme is no longer registered, or its target package is missing for that user; a user left
     * with no entries is removed too.
     */
    private boolean updateThemeConfigLocked() {
        boolean saveSettings = false;
        DAPackageManager envManager = mDAActivityManager.getPackageManager();

        for (int n = 0; n < mEnabledThemes.size(); n++) {
            int userId = mEnabledThemes.keyAt(n);

            if (mDAActivityManager.getPackageManager().getDAUser(userId) == null) {
                saveSettings = true;
                // Decrementing n keeps the next user from being skipped after removeAt.
                mEnabledThemes.removeAt(n--);
                continue;
            }

            Map<String, String> themeMap = mEnabledThemes.valueAt(n);
            Iterator<Map.Entry<String, String>> itr = themeMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                if (!mRegisteredThemes.containsKey(entry.getValue())
                    || envManager.getPackage(userId, entry.getKey()) == null) {
                    itr.remove();
                    saveSettings = true;
                }
            }

            if (themeMap.size() == 0) {
                saveSettings = true;
                mEnabledThemes.removeAt(n--);
                continue;
            }
        }

        return saveSettings;
    }

    /**
     * With a null theme, the user's enabled theme for the target is looked up, and
     * ERROR_TARGET_NOT_THEMED is returned if there is none. If either package cannot be resolved
     * the result is ERROR_TARGET_NOT_FOUND, and a null config is looked up in the registry.
     */
    private int checkThemeEnabledSettings(int userId, String target, String theme, ThemeConfig config, boolean forceEnable) {
        if (theme == null) {
            synchronized (mEnabledThemes) {
                Map<String, String> themeMap = mEnabledThemes.get(userId);
                theme = themeMap == null ? null : themeMap.get(target);
            }

            if (theme == null) {
                return ERROR_TARGET_NOT_THEMED;
            }
        }

        ApplicationInfo targetApplicationInfo;
        ApplicationInfo themeApplicationInfo;
        try {
            themeApplicationInfo = mPackageManager.getApplicationInfo(theme, 0);
            targetApplicationInfo = mPackageManager.getApplicationInfo(target, 0);
        } catch (Exception e) {
            return ERROR_TARGET_NOT_FOUND;
        }

        if (config == null) {
            synchronized (mRegisteredThemes) {
                config = mRegisteredThemes.get(theme);
            }
            if (config == null) {
                return ERROR_THEME_NOT_FOUND;
            }
        }

        // Locking on the config stops two callers from running onEnable for the same theme at
        // once.
        synchronized (config) {
            long lastModified = new File(themeApplicationInfo.publicSourceDir).lastModified();
            long targetLastModified = new File(targetApplicationInfo.publicSourceDir).lastModified();
            // Example: the stored theme timestamp is 1000 and the APK file now reports 2000, so
            // onEnable runs again and 2000 is stored. With equal timestamps and no force, SUCCESS
            // is returned without saving.
            if (forceEnable || lastModified != config.lastModified || targetLastModified != config.targetLastModified) {
                int result = doEnableTheme(userId, target, config);
                if (result < 0) {
                    return result;
                }
                // Timestamps are stored only after onEnable succeeds, so a failed attempt is
                // retried on the next check.
                config.lastModified = lastModified;
                config.targetLastModified = targetLastModified;
            } else {
                return SUCCESS;
            }
        }
        synchronized (mRegisteredThemes) {
            saveThemeConfigLocked();
        }
        return SUCCESS;
    }

    /**
     * A config with no entry class succeeds without loading any code. Otherwise the theme's code
     * is loaded, its no-arg entry class is wrapped in DATheme and given the target's resources,
     * the theme context and the theme's plugin directory, and onEnable's result is returned. Any
     * exception yields ERROR_UNKNOWN.
     */
    private int doEnableTheme(int userId, String target, ThemeConfig config) {
        try {
            int result = SUCCESS;
            if (config.configEntry != null) {
                result = ERROR_UNKNOWN;
                Context themeContext = mContext.createPackageContext(config.theme, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                // Setting the parent of the theme's class loader to this class's loader means
                // classes not found in the theme are resolved through the host's loader.
                Reflection.java.lang.ClassLoader.parent.set(themeContext.getClassLoader(), this.getClass().getClassLoader());
                Class cls = themeContext.getClassLoader().loadClass(config.configEntry);
                Constructor constructor = cls.getDeclaredConstructor();
                DATheme theme = new DATheme(constructor.newInstance());
                theme.attachContext(mPackageManager.getResourcesForApplication(mPackageManager.getApplicationInfo(config.target, 0)), themeContext, LocalPackageService.getDAPluginRootPath(false, config.theme));
                result = theme.onEnable(userId, target);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ERROR_UNKNOWN;
    }

    /**
     * True only if the theme is registered and some target for this user currently maps to it.
     */
    public boolean isThemeEnabled(int userId, String theme) {
        if (theme != null) {
            synchronized (mRegisteredThemes) {
                if (mRegisteredThemes.get(theme) == null) return false;
            }

            synchronized (mEnabledThemes) {
                Map<String, String> themeMap = mEnabledThemes.get(userId);
                if (themeMap != null) {
                    for (Map.Entry<String, String> entry : themeMap.entrySet()) {
                        if (TextUtils.equals(theme, entry.getValue())) return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
