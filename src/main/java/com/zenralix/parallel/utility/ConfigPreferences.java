package com.zenralix.parallel.utility;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.parallel.ConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings: one preferences file (ConfigManager names it) shared with the preference
 * screens. Every change of a key, from a put here or from a screen, is told to the
 * KeyChangeListeners. The put methods commit at once; the put...2 methods apply in the background.
 * The ...WithDefault getters fall back to the key's default in DefaultConfigValues.
 */
public final class ConfigPreferences implements SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener
{
    private static ConfigPreferences instance;
    private final SharedPreferences preferences;
    private final Map<String, Object> defaults = new HashMap<>();
    private final CopyOnWriteArrayList<KeyChangeListener> listeners = new CopyOnWriteArrayList<>();

    public interface KeyChangeListener
    {
        void onKeyChanged(PreferenceKey<?> key);
    }

    public static final class PreferenceKey<T>
    {
        private final String key;

        PreferenceKey(String key)
        {
            this.key = key;
        }

        public final String getKey()
        {
            return this.key;
        }

        public final boolean equalsKey(String other)
        {
            return this.key != null && this.key.equals(other);
        }
    }

    /**
     * Puts, for every key constant of SPConstant, the empty value of its SpKey type, then the
     * defaults that a key's readers imply where that differs.
     */
    public static class DefaultConfigValues
    {
        public void populateDefaults(Map<String, Object> map)
        {
            for (Field field : SPConstant.class.getFields())
            {
                SpKey spKey = field.getAnnotation(SpKey.class);
                if (spKey == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
                {
                    continue;
                }
                try
                {
                    map.put((String) field.get(null), emptyValue(spKey.type()));
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            // Only GET_PROXY_SERVER_EXPIRED writes this key (false); until then the proxy is available.
            map.put(SPConstant.VPN_IS_AVAILABL, true);
            // GestureService and SwipeZoneManager parse it as a number: 0 is both edges.
            map.put(SPConstant.SWIPE_GESTURE_TRIGGER_REGION, "0");
        }

        private static Object emptyValue(ValueType type)
        {
            switch (type)
            {
                case INTEGER:
                    return 0;
                case LONG:
                    return 0L;
                case FLOAT:
                    return 0f;
                case BOOLEAN:
                    return false;
                case STRING_SET:
                    return new HashSet<String>();
                default:
                    return "";
            }
        }
    }

    private ConfigPreferences(Context context)
    {
        this.preferences = context.getSharedPreferences(ConfigManager.getInstance(context).getSharedPreferencesName(), Context.MODE_PRIVATE);
        new DefaultConfigValues().populateDefaults(this.defaults);
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Built on first use with the running application's context; while ActivityThread does not
     * know it yet (DAApp.attachBaseContext on a device), with the one DAApp handed the engine.
     */
    public static synchronized ConfigPreferences getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigPreferences(ActivityThread.currentApplication() != null ? ActivityThread.currentApplication() : DAApplication.getApplication());
        }
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        PreferenceKey<Object> preferenceKey = new PreferenceKey<>(key);
        for (KeyChangeListener listener : this.listeners)
        {
            listener.onKeyChanged(preferenceKey);
        }
    }

    public void addKeyChangeListener(KeyChangeListener listener)
    {
        this.listeners.addIfAbsent(listener);
    }

    public void removeKeyChangeListener(KeyChangeListener listener)
    {
        this.listeners.remove(listener);
    }

    public void registerListener(KeyChangeListener listener)
    {
        addKeyChangeListener(listener);
    }

    public void unregisterListener(KeyChangeListener listener)
    {
        removeKeyChangeListener(listener);
    }

    private Object defaultOf(String key, Object empty)
    {
        Object value = this.defaults.get(key);
        return value != null && value.getClass() == empty.getClass() ? value : empty;
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBooleanWithDefault(String key)
    {
        return getBoolean(key, (Boolean) defaultOf(key, false));
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getIntWithDefault(String key)
    {
        return getInt(key, (Integer) defaultOf(key, 0));
    }

    public long getLongWithDefault(String key)
    {
        return getLong(key, (Long) defaultOf(key, 0L));
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    public String getStringWithDefault(String key)
    {
        return getString(key, (String) defaultOf(key, ""));
    }

    public Set<String> getStringSet(String key)
    {
        return getStringSet(key, null);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSetWithDefault(String key)
    {
        return getStringSet(key, new HashSet<>((Set<String>) defaultOf(key, new HashSet<String>())));
    }

    public void putBoolean(String key, boolean value)
    {
        edit().putBoolean(key, value).commit();
    }

    public void putBoolean2(String key, boolean value)
    {
        edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value)
    {
        edit().putInt(key, value).commit();
    }

    public void putInt2(String key, int value)
    {
        edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value)
    {
        edit().putLong(key, value).commit();
    }

    public void putLong2(String key, long value)
    {
        edit().putLong(key, value).apply();
    }

    public void putString(String key, String value)
    {
        edit().putString(key, value).commit();
    }

    public void putString2(String key, String value)
    {
        edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value)
    {
        edit().putStringSet(key, value == null ? null : new HashSet<>(value)).commit();
    }

    public void putStringSet2(String key, Set<String> value)
    {
        edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
    }

    @Override
    public Map<String, ?> getAll()
    {
        return this.preferences.getAll();
    }

    @Override
    public String getString(String key, String defValue)
    {
        return this.preferences.getString(key, defValue);
    }

    /**
     * Gives a copy, so a caller may change the set it gets and put it back.
     */
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        Set<String> set = this.preferences.getStringSet(key, null);
        return set == null ? defValues : new HashSet<>(set);
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return this.preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return this.preferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        return this.preferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return this.preferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key)
    {
        return this.preferences.contains(key);
    }

    @Override
    public Editor edit()
    {
        return this.preferences.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        this.preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        this.preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
