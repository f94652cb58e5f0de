/*
 * Holds the remapping tables that swap resource identifiers, color values and asset file names for
 * those of a theme resource package identified by a cookie. On first use, doRegister looks up
 * hidden AssetManager methods by reflection and passes them to IOUtils.startThemeManager. The
 * mapping tables are created only after that succeeds, so every register and lookup method
 * silently does nothing until registration works. setThemeResourceCookie should be called before
 * registerFileMapping, because each AssetFile stores the cookie current at that moment.
 * updateTypedValue and updateTypedArray rewrite color data that did not come from the theme
 * cookie.
 */
package com.zenralix.doubleagent.client;

import android.content.res.AssetManager;
import android.os.Build;
import android.util.SparseIntArray;
import android.util.TypedValue;

import java.lang.reflect.Method;
import java.util.HashMap;

public class LocalAssetManager {
    /**
     * Created lazily by getInstance.
     */
    private static LocalAssetManager instance;
    /**
     * Maps original resource identifiers to replacement identifiers.
     */
    private SparseIntArray identMapping;
    /**
     * Maps original color values to replacement color values.
     */
    private SparseIntArray colorMapping;
    /**
     * Maps requested asset file names to the theme file that replaces them.
     */
    private HashMap<String, AssetFile> assetMapping;
    /**
     * Asset cookie of the theme package. Values loaded from this cookie are already themed and are
     * left alone.
     */
    private int cookie;
    /**
     * Null until registration succeeds, then true. It is never set to false, so a failed
     * registration is attempted again on each call.
     */
    private Boolean registered;

    public static LocalAssetManager getInstance() {
        if (instance == null) {
            instance = new LocalAssetManager();
        }
        return instance;
    }

    private LocalAssetManager() {
    }

    // Looks up the hidden AssetManager natives and hands them to the theme manager;
    // only a successful registration is cached, failures are retried on the next call.
    private boolean doRegister() {
        if (registered != null)
            return registered;
        try {
            Method open = AssetManager.class.getDeclaredMethod("openNonAssetNative", Integer.TYPE, String.class, Integer.TYPE);
            Method open2 = AssetManager.class.getDeclaredMethod("openNonAssetFdNative", Integer.TYPE, String.class, long[].class);

            // On API 24 and above, this method is passed to the theme manager as null even though
            // the lookup succeeded.
            if (Build.VERSION.SDK_INT >= 24)
                open2 = null;

            // Two overloads of openXmlAssetNative are tried, each allowed to be missing; at least
            // one must exist.
            Method xml = null, xml2 = null;
            try {
                xml = AssetManager.class.getDeclaredMethod("openXmlAssetNative", Integer.TYPE, String.class);
            } catch (NoSuchMethodException e) {
            }
            try {
                xml2 = AssetManager.class.getDeclaredMethod("openXmlAssetNative", Integer.TYPE, String.class, Integer.TYPE);
            } catch (NoSuchMethodException e) {
            }


            if (xml == null && xml2 == null)
                return false;

            // Any other missing method throws NoSuchMethodException, which the Throwable catch
            // turns into a false result.
            Method loadResourceValue = AssetManager.class.getDeclaredMethod("loadResourceValue", Integer.TYPE, Short.TYPE, TypedValue.class, Boolean.TYPE);
            Method loadResourceBagValue = AssetManager.class.getDeclaredMethod("loadResourceBagValue", Integer.TYPE, Integer.TYPE, TypedValue.class, Boolean.TYPE);

            if (Build.VERSION.SDK_INT >= 24)
                loadResourceBagValue = null;

            Method applyStyle, retrieveAttributes, retrieveArray, resolveAttrs, loadThemeAttributeValue;
            // From API 21 the theme-related methods take long native handles instead of int ones,
            // and resolveAttrs is looked up; below 21 it is passed as null.
            if (Build.VERSION.SDK_INT >= 21) {
                applyStyle = AssetManager.class.getDeclaredMethod("applyStyle", Long.TYPE, Integer.TYPE, Integer.TYPE, Long.TYPE, int[].class, int[].class, int[].class);
                retrieveAttributes = AssetManager.class.getDeclaredMethod("retrieveAttributes", Long.TYPE, int[].class, int[].class, int[].class);
                retrieveArray = AssetManager.class.getDeclaredMethod("retrieveArray", Integer.TYPE, int[].class);
                resolveAttrs = AssetManager.class.getDeclaredMethod("resolveAttrs", Long.TYPE, Integer.TYPE, Integer.TYPE, int[].class, int[].class, int[].class, int[].class);
                loadThemeAttributeValue = AssetManager.class.getDeclaredMethod("loadThemeAttributeValue", Long.TYPE, Integer.TYPE, TypedValue.class, Boolean.TYPE);
            } else {
                applyStyle = AssetManager.class.getDeclaredMethod("applyStyle", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, int[].class, int[].class, int[].class);
                retrieveAttributes = AssetManager.class.getDeclaredMethod("retrieveAttributes", Integer.TYPE, int[].class, int[].class, int[].class);
                retrieveArray = AssetManager.class.getDeclaredMethod("retrieveArray", Integer.TYPE, int[].class);
                resolveAttrs = null;
                loadThemeAttributeValue = AssetManager.class.getDeclaredMethod("loadThemeAttributeValue", Integer.TYPE, Integer.TYPE, TypedValue.class, Boolean.TYPE);
            }

            IOUtils.startThemeManager(
                    open, open2,
                    xml, xml2,
                    loadResourceValue, loadResourceBagValue,
                    applyStyle, retrieveAttributes, retrieveArray, resolveAttrs, loadThemeAttributeValue
            );

            // The tables are created only after startThemeManager returns, so if it throws they
            // stay null and registered stays null.
            registered = true;
            identMapping = new SparseIntArray();
            colorMapping = new SparseIntArray();
            assetMapping = new HashMap<String, AssetFile>();
            return true;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    public void setThemeResourceCookie(int cookie) {
        this.cookie = cookie;
    }

    public void registerIdentifierMapping(SparseIntArray map) {
        // Copies every pair into identMapping, overwriting earlier entries with the same key.
        if (doRegister())
            for (int i = 0; i < map.size(); i++) {
                identMapping.put(map.keyAt(i), map.valueAt(i));
            }
    }

    public void registerIdentifierMapping(int realId, int packageId) {
        if (doRegister())
            identMapping.put(realId, packageId);
    }

    public void registerFileMapping(String realPath, String packagePath) {
        // The current cookie is captured in the AssetFile at this point.
        if (doRegister())
            assetMapping.put(realPath, new AssetFile(cookie, packagePath));
    }

    public void registerColorMapping(SparseIntArray map) {
        if (doRegister())
            for (int i = 0; i < map.size(); i++) {
                colorMapping.put(map.keyAt(i), map.valueAt(i));
            }
    }

    /**
     * Returns the mapped identifier if one is registered, otherwise the input unchanged. For
     * example, with 0x7f010001 mapped to 0x7f020005, asking for 0x7f010001 returns 0x7f020005.
     */
    public int getMappedIdentifier(int id) {
        if (doRegister()) {
            int index = identMapping.indexOfKey(id);
            if (index >= 0)
                return identMapping.valueAt(index);
        }
        return id;
    }

    public AssetFile getMappedFile(int calledAssetCookie, String fileName) {
        if (doRegister()) {
            AssetFile file = assetMapping.get(fileName);
            // Returns a replacement only when the caller's cookie differs from the one stored with
            // it, so a lookup made against the replacement's own cookie is not redirected again.
            if (file != null && file.cookie != calledAssetCookie)
                return file;
        }
        return null;
    }

    public void updateTypedValue(TypedValue value) {
        // Checks colorMapping for null instead of calling doRegister, so it never starts
        // registration itself. Only color-typed values from a cookie other than the theme cookie
        // are rewritten.
        if (colorMapping != null && value.assetCookie != cookie && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // The default argument keeps the original color when no mapping exists.
            value.data = colorMapping.get(value.data, value.data);
        }
    }

    /**
     * Treats data as consecutive records of STYLE_NUM_ENTRIES ints and rewrites the data slot of
     * color records in place. For example, a length of 12 gives two records at offsets 0 and 6,
     * and the second record's type, data and cookie are at indexes 6, 7 and 8.
     */
    public void updateTypedArray(int[] data) {
        if (data == null || colorMapping == null)
            return;
        int step = STYLE_NUM_ENTRIES;
        // Integer division skips any trailing partial record.
        for (int i = 0; i < data.length / step; i++) {
            int offset = i * step;
            int type = data[offset + STYLE_TYPE];
            int actualData = data[offset + STYLE_DATA];
            int assetCookie = data[offset + STYLE_ASSET_COOKIE];

            if (assetCookie != cookie && type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
                data[offset + STYLE_DATA] = colorMapping.get(actualData, actualData);
            }
        }
    }

    /**
     * Field offsets within one six-int style record, which updateTypedArray uses to index its data
     * array.
     */
    private static final int STYLE_TYPE = 0;

    private static final int STYLE_DATA = 1;

    private static final int STYLE_ASSET_COOKIE = 2;

    private static final int STYLE_RESOURCE_ID = 3;

    private static final int STYLE_CHANGING_CONFIGURATIONS = 4;

    private static final int STYLE_DENSITY = 5;

    private static final int STYLE_NUM_ENTRIES = 6;


    /**
     * One redirected asset: the cookie of the package that holds it and the file name inside that
     * package.
     */
    public static class AssetFile {
        public int cookie;
        public String fileName;

        public AssetFile(int cookie, String fileName) {
            this.cookie = cookie;
            this.fileName = fileName;
        }
    }
}
