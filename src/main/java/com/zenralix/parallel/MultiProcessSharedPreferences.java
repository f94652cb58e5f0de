/*
 * A SharedPreferences whose reads and writes go through PreferencesClient to a store identified by
 * name, so separate processes share values. Each getter queries the client on every call. The
 * cache map is filled by a background thread at construction and emptied on an editor clear, but
 * no getter reads from it. A ContentObserver on the store's content URI notifies the registered
 * change listeners. Editors queue changes and write them key by key on commit, and apply is
 * synchronous.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenralix.parallel.multiprocesspreferences.provider.MultiProcessDataProvider;
import com.zenralix.parallel.multiprocesspreferences.provider.PreferencesClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MultiProcessSharedPreferences implements SharedPreferences {
    /**
     * The shared placeholder value that lets the listener map act as a set.
     */
    private static final Object PRESENT;
    private Context context;
    /**
     * This is null until the loader thread started in the constructor assigns it.
     */
    private Map<String, Object> cache;
    /**
     * Listeners are held by weak keys, so a registered listener that nobody else references can be
     * collected. SharedPreferencesObserver reads this map.
     */
    final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap();
    private String name;
    /**
     * Kept so the registered observer stays referenced for the life of this object.
     */
    private final ContentObserver observer;

    /**
     * Each editor has its own queue, and nothing is written until commit or apply.
     */
    public final class EditorImpl implements Editor {
        private boolean clearRequested = false;
        private MultiProcessSharedPreferences preferences = MultiProcessSharedPreferences.this;
        /**
         * Holds key to new value, and the last call for a key wins. A value equal to the editor
         * itself means the key should be removed.
         */
        private final Map<String, Object> pendingValues = new HashMap();

        public final Editor putString(String key, String value) {
            this.pendingValues.put(key, value);
            return this;
        }

        public final Editor putStringSet(String key, Set<String> set) {
            this.pendingValues.put(key, set);
            return this;
        }

        public final Editor putInt(String key, int value) {
            this.pendingValues.put(key, Integer.valueOf(value));
            return this;
        }

        public final Editor putLong(String key, long value) {
            this.pendingValues.put(key, Long.valueOf(value));
            return this;
        }

        public final Editor putFloat(String key, float value) {
            this.pendingValues.put(key, Float.valueOf(value));
            return this;
        }

        public final Editor putBoolean(String key, boolean value) {
            this.pendingValues.put(key, Boolean.valueOf(value));
            return this;
        }

        public final Editor remove(String key) {
            // the editor itself marks a key for removal
            this.pendingValues.put(key, this);
            return this;
        }

        public final Editor clear() {
            this.clearRequested = true;
            return this;
        }

        /**
         * Exceptions are only printed, and the result of commitChanges is returned, so this
         * returns false when the changes were not written.
         */
        public final boolean commit() {
            try {
                return commitChanges();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * This blocks until every change is written, unlike the asynchronous apply of platform
         * preferences, and the result is dropped.
         */
        public final void apply() {
            commit();
        }

        private boolean commitChanges() {
            // The lock is on the editor, not the preferences, so commits from two editors are not
            // serialized against each other.
            synchronized (this) {
                try {
                    Object obj;
                    // Clearing runs first, so the puts and removes queued in this editor are then
                    // written by the loop below.
                    if (this.clearRequested) {
                        if (this.preferences.cache != null) {
                            this.preferences.cache.clear();
                        }
                        PreferencesClient.getInstance();
                        PreferencesClient.clear(this.preferences.context, this.preferences.name);
                        // pendingValues is not emptied after commit, so committing the same editor
                        // again writes its queued values again.
                        this.clearRequested = false;
                    }
                    for (Map.Entry<String, Object> entry : this.pendingValues.entrySet()) {
                        String key = (String) entry.getKey();
                        obj = entry.getValue();
                        // A null value, for example from putString(key, null), also removes the
                        // key.
                        if (obj == this || obj == null) {
                            PreferencesClient.getInstance();
                            PreferencesClient.removeValue(this.preferences.context, this.preferences.name, key);
                        } else {
                            PreferencesClient.getInstance();
                            PreferencesClient.putValue(this.preferences.context, this.preferences.name, key, obj);
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the loop early. Keys already written stay written, so a
                    // false result can follow a partial commit.
                    return false;
                }
            }
            return true;
        }
    }

    static {
        PRESENT = new Object();
    }

    public MultiProcessSharedPreferences(Context context, String name) {
        this.context = context;
        this.name = name;
        this.cache = null;
        // The name is appended without further encoding, so a store named settings maps to
        // BASE_URI/settings. Passing true to registerContentObserver also reports changes on child
        // URIs below it.
        Uri uri = MultiProcessDataProvider.Contract.BASE_URI.buildUpon().appendEncodedPath(this.name).build();
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one. Change callbacks are delivered there.
        ContentObserver sharedPreferencesObserver = new SharedPreferencesObserver(this, new Handler());
        this.observer = sharedPreferencesObserver;
        this.context.getContentResolver().registerContentObserver(uri, true, sharedPreferencesObserver);
        final MultiProcessSharedPreferences multiProcessSharedPreferences = this;
        new Thread("MultiProcessSharedPreferences") {
            public final void run() {
                // The loader holds this object's monitor while loading, so synchronized getters
                // and listener registration wait until the load finishes.
                synchronized (multiProcessSharedPreferences) {
                    Looper.prepare();
                    Map<String, Object> map;
                    try {
                        PreferencesClient.getInstance();
                        map = PreferencesClient.getAll(multiProcessSharedPreferences.context, multiProcessSharedPreferences.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                        map = null;
                    }
                    // If loading fails or returns null, the cache becomes an empty map rather than
                    // staying null.
                    if (map != null) {
                        multiProcessSharedPreferences.cache = map;
                    } else {
                        multiProcessSharedPreferences.cache = new HashMap();
                    }
                    return;
                }
            }
        }.start();
    }

    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (this) {
            this.listeners.put(listener, PRESENT);
        }
    }

    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (this) {
            this.listeners.remove(listener);
        }
    }

    public final Map<String, ?> getAll() {
        synchronized (this) {
            PreferencesClient.getInstance();
            // This reads straight from the client, not from the loaded cache.
            return PreferencesClient.getAll(this.context, this.name);
        }
    }

    public final String getString(String key, String defValue) {
        synchronized (this) {
            Object readValue = readValue(key);
            if (readValue != null) {
                // A stored value of another type throws ClassCastException here. getStringSet is
                // the only getter that catches it and returns the default.
                String str = (String) readValue;
                return str;
            }
            return defValue;
        }
    }

    public final Set<String> getStringSet(String str, Set<String> set) {
        synchronized (this) {
            try {
                // Any failure, including a wrong stored type, returns the caller's default.
                Set stringSet = (Set) readValue(str);
                if (stringSet == null) {
                    return set;
                }
                set = stringSet;
            } catch (Exception e) {
                e.printStackTrace();
                return set;
            }
        }
        return set;
    }

    public final int getInt(String key, int defValue) {
        synchronized (this) {
            Object readValue = readValue(key);
            if (readValue != null) {
                int intValue = ((Integer) readValue).intValue();
                return intValue;
            }
            return defValue;
        }
    }

    public final long getLong(String key, long defValue) {
        synchronized (this) {
            Object readValue = readValue(key);
            if (readValue != null) {
                long longValue = ((Long) readValue).longValue();
                return longValue;
            }
            return defValue;
        }
    }

    public final float getFloat(String key, float defValue) {
        synchronized (this) {
            Object readValue = readValue(key);
            if (readValue != null) {
                float floatValue = ((Float) readValue).floatValue();
                return floatValue;
            }
            return defValue;
        }
    }

    public final boolean getBoolean(String key, boolean defValue) {
        synchronized (this) {
            Object readValue = readValue(key);
            if (readValue != null) {
                boolean booleanValue = ((Boolean) readValue).booleanValue();
                return booleanValue;
            }
            return defValue;
        }
    }

    /**
     * Unlike the getters, this does not take the object's lock.
     */
    public final boolean contains(String key) {
        PreferencesClient.getInstance();
        return PreferencesClient.contains(this.context, this.name, key);
    }

    /**
     * Every getter comes through here, and a null result is treated as an absent key.
     */
    private Object readValue(String key) {
        PreferencesClient.getInstance();
        return PreferencesClient.getValue(this.context, this.name, key);
    }

    public final Editor edit() {
        return new EditorImpl();
    }
}
