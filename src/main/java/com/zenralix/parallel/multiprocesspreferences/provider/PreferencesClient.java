package com.zenralix.parallel.multiprocesspreferences.provider;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes named preferences through MultiProcessDataProvider, so every process of the
 * app sees the same values. A string set is sent as a HashSet.
 */
public final class PreferencesClient {
    private static final PreferencesClient INSTANCE = new PreferencesClient();

    public static PreferencesClient getInstance() {
        return INSTANCE;
    }

    private static Bundle call(Context context, String method, String name, String key, Object value) {
        Bundle extras = new Bundle();
        extras.putString(MultiProcessDataProvider.KEY, key);
        if (value instanceof Set) {
            value = new HashSet<String>((Set<String>) value);
        }
        extras.putSerializable(MultiProcessDataProvider.VALUE, (Serializable) value);
        return context.getContentResolver().call(MultiProcessDataProvider.Contract.BASE_URI, method, name, extras);
    }

    public static Object getValue(Context context, String name, String key) {
        return call(context, "get", name, key, null).getSerializable(MultiProcessDataProvider.VALUE);
    }

    public static Map<String, Object> getAll(Context context, String name) {
        return (Map<String, Object>) call(context, "get_all", name, null, null).getSerializable(MultiProcessDataProvider.VALUE);
    }

    public static boolean contains(Context context, String name, String key) {
        return call(context, "contains", name, key, null).getBoolean(MultiProcessDataProvider.VALUE);
    }

    public static void putValue(Context context, String name, String key, Object value) {
        call(context, "put", name, key, value);
    }

    public static void removeValue(Context context, String name, String key) {
        call(context, "remove", name, key, null);
    }

    public static void clear(Context context, String name) {
        call(context, "clear", name, null, null);
    }
}
