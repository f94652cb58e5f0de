package com.zenralix.doubleagent.service;

import android.util.SparseArray;

import com.zenralix.doubleagent.client.LocalPackageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The Settings provider values that virtual apps write, per virtual user and table (type), kept
 * in the user's settings file (LocalPackageService.getSettingsProviderDataPath).
 */
public class DASettingsProviderManager {
    private final SparseArray<Properties> mUserSettings = new SparseArray<>();

    public DASettingsProviderManager(DAActivityManager activityManager) {
    }

    private static String key(int type, String name) {
        return type + "/" + name;
    }

    private Properties getSettings(int vuid) {
        Properties settings = mUserSettings.get(vuid);
        if (settings == null) {
            settings = new Properties();
            File file = new File(LocalPackageService.getSettingsProviderDataPath(vuid));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    settings.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mUserSettings.put(vuid, settings);
        }
        return settings;
    }

    private void save(int vuid, Properties settings) {
        File file = new File(LocalPackageService.getSettingsProviderDataPath(vuid));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getSettingsProviderValue(int vuid, int type, String name) {
        return getSettings(vuid).getProperty(key(type, name));
    }

    public synchronized void putSettingsProviderValue(int vuid, int type, String name, String value) {
        Properties settings = getSettings(vuid);
        settings.setProperty(key(type, name), value);
        save(vuid, settings);
    }

    public synchronized void deleteSettingsProviderValue(int vuid, int type, String name) {
        Properties settings = getSettings(vuid);
        if (settings.remove(key(type, name)) != null) {
            save(vuid, settings);
        }
    }
}
