/*
 * Persists the parsed-package snapshots of two groups, phone packages and plugin packages, in one
 * binary file and loads them back. savePackageCacheMap flattens both maps into a Parcel on a new
 * thread and writes the marshalled bytes to packages_cache.ini. It also records the cache version
 * and an Android release/SDK string in the engine preferences. loadLocalPackageMap trusts the file
 * only when both recorded values match VERSION and the running system. A failure while loading
 * yields an empty or partly filled model.
 */
package com.zenralix.doubleagent.service.parser;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.client.LocalPackageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * 用于本地解释缓存
 */

public class DAPackageParserCacheDataManager {
    /**
     * Stored alongside the file. Loading rejects a file whose saved version differs, so a file
     * written under another value is ignored.
     */
    public static final int VERSION = 5;
    private static final String PACKAGE_CACHE_CONFIG = "packages_cache.ini";

    /**
     * 系统版本号或缓存版本发生变化时，缓存不可用
     */
    private boolean isDataAvaliable() {
        SharedPreferences preferences = DAApplication.getEnginePreference();
        String preRomInfo = preferences.getString("rom_info", null);
        String currentRomInfo = getCurrentRomInfo();
        // A changed release or SDK level makes the whole cache unusable; for example, a stored
        // 9_28 against a current 10_29.
        if (!TextUtils.equals(currentRomInfo, preRomInfo)) {
            return false;
        }
        // A missing key reads as 0, which is also the value written while a save is in progress or
        // after one failed, so those states are never accepted.
        int cacheVersion = preferences.getInt("package_cache_file_version", 0);
        if (cacheVersion != VERSION) {
            return false;
        }
        return true;
    }

    private String getCurrentRomInfo() {
        return new StringBuffer().append(Build.VERSION.RELEASE).append("_").append(Build.VERSION.SDK_INT).toString();
    }

    protected PackageCacheModel loadLocalPackageMap() {
        PackageCacheModel model = new PackageCacheModel();

        if (isDataAvaliable()) {
            File file = LocalPackageService.getConfigPath(PACKAGE_CACHE_CONFIG);
            if (file.exists()) {
                Parcel data = Parcel.obtain();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // The file is read in one call; if fewer bytes arrive than its length, an
                    // empty model is returned.
                    byte[] bytes = new byte[(int) file.length()];
                    int readSize = fis.read(bytes);
                    fis.close();
                    if (readSize != bytes.length) {
                        return model;
                    }
                    data.unmarshall(bytes, 0, bytes.length);
                    data.setDataPosition(0);
                    // Layout is a count followed by that many entries for the phone map, each
                    // behind a 1/0 presence flag, then the same for the plugin map, matching the
                    // two writeCache calls in savePackageCacheMap. Entries are keyed by
                    // packageName, so a repeated name keeps the last one read.
                    int pkgSize = data.readInt();
                    for (int i = 0; i < pkgSize; i++) {
                        if (data.readInt() == 1) {
                            DAPackageParserCache pkg = DAPackageParserCache.CREATOR.createFromParcel(data);
                            model.phonePackageCacheMap.put(pkg.packageName, pkg);
                        }
                    }

                    pkgSize = data.readInt();
                    for (int j = 0; j < pkgSize; j++) {
                        if (data.readInt() == 1) {
                            DAPackageParserCache pkg = DAPackageParserCache.CREATOR.createFromParcel(data);
                            model.pluginPackageCacheMap.put(pkg.packageName, pkg);
                        }
                    }
                } catch (Exception e) {
                    // A malformed file stops reading here, and entries already put into the maps
                    // stay in the returned model.
                    e.printStackTrace();
                } finally {
                    data.recycle();
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        return model;
    }

    protected void savePackageCacheMap(final PackageCacheModel packageCacheModel) {
        // Runs off the calling thread, so the caller returns before the file exists, and the
        // model's maps are read later on this thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                File file = LocalPackageService.getConfigPath(PACKAGE_CACHE_CONFIG);
                Parcel data = Parcel.obtain();
                boolean oom = true;
                byte[] bytes = null;
                try {
                    writeCache(data, packageCacheModel.phonePackageCacheMap);
                    writeCache(data, packageCacheModel.pluginPackageCacheMap);
                    data.setDataPosition(0);

                    oom = false;
                    // A failed marshall is retried once after requesting garbage collection; a
                    // second OutOfMemoryError marks the save as failed.
                    try {
                        bytes = data.marshall();
                    } catch (OutOfMemoryError e1) {
                        System.gc();
                        try {
                            Thread.sleep(2);
                            bytes = data.marshall();
                            oom = false;
                        } catch (OutOfMemoryError e2) {
                            oom = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    oom = true;
                } finally {
                    data.recycle();
                }

                if (!oom && bytes != null) {
                    // The version is reset to 0 before the file is overwritten, so a write that is
                    // cut short leaves a file that fails the version check on the next load.
                    DAApplication.getEnginePreference().edit().putInt("package_cache_file_version", 0).commit();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        fos.write(bytes);
                        fos.close();
                        oom = false;
                    } catch (IOException e3) {
                        oom = true;
                        e3.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }

                SharedPreferences.Editor editor = DAApplication.getEnginePreference().edit();
                // Only a fully written file gets the current VERSION and release/SDK string; any
                // failure clears both, so the next load ignores the file.
                if (!oom) {
                    editor.putInt("package_cache_file_version", VERSION);
                    editor.putString("rom_info", getCurrentRomInfo());
                } else {
                    editor.putInt("package_cache_file_version", 0);
                    editor.putString("rom_info", "");
                }
                editor.commit();
            }
        }.start();
    }

    /**
     * Writes the map size, then for each value either a 1 followed by its parcel form or a 0 for a
     * null value. Keys are not stored, since loading rebuilds them from packageName.
     */
    private void writeCache(Parcel data, HashMap<String, DAPackageParserCache> map) {
        Collection<DAPackageParserCache> packageParserCaches = map.values();
        data.writeInt(packageParserCaches.size());
        for (DAPackageParserCache pkgCache : packageParserCaches) {
            if (pkgCache == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                pkgCache.writeToParcel(data, 0);
            }
        }
    }

    /**
     * Maps keyed by package name; loadLocalPackageMap fills phonePackageCacheMap and
     * pluginPackageCacheMap from the file.
     */
    public static class PackageCacheModel {
        HashMap<String, DAPackageParserCache> phonePackageCacheMap = new HashMap<>();
        HashMap<String, DAPackageParserCache> pluginPackageCacheMap = new HashMap<>();
        HashMap<String, DAPackageParserCache> mergePackageCacheMap = new HashMap<>();
    }
}
