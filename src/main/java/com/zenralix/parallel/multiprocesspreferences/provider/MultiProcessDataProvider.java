package com.zenralix.parallel.multiprocesspreferences.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds named preferences in one process for every process of the app. PreferencesClient calls
 * it with the preferences name as argument; each change is told at BASE_URI/name/key.
 */
public final class MultiProcessDataProvider extends ContentProvider {
    static final String KEY = "key";
    static final String VALUE = "value";

    public static final class Contract {
        public static final Uri BASE_URI = Uri.parse("content://com.vapp.aide.intl.multiprocess_preferences");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String name, Bundle extras) {
        SharedPreferences preferences = getContext().getSharedPreferences(name, 0);
        String key = extras != null ? extras.getString(KEY) : null;
        Bundle result = new Bundle();
        switch (method) {
            case "get":
                result.putSerializable(VALUE, (Serializable) preferences.getAll().get(key));
                break;
            case "get_all":
                result.putSerializable(VALUE, new HashMap<String, Object>(preferences.getAll()));
                break;
            case "contains":
                result.putBoolean(VALUE, preferences.contains(key));
                break;
            case "put":
                put(preferences.edit(), key, extras.getSerializable(VALUE)).commit();
                notifyChange(name, key);
                break;
            case "remove":
                preferences.edit().remove(key).commit();
                notifyChange(name, key);
                break;
            case "clear":
                preferences.edit().clear().commit();
                notifyChange(name, null);
                break;
            default:
                return null;
        }
        return result;
    }

    private static SharedPreferences.Editor put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Integer) {
            return editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            return editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            return editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            return editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            return editor.putStringSet(key, (Set<String>) value);
        }
        return editor.putString(key, (String) value);
    }

    private void notifyChange(String name, String key) {
        Uri.Builder uri = Contract.BASE_URI.buildUpon().appendEncodedPath(name);
        if (key != null) {
            uri.appendPath(key);
        }
        getContext().getContentResolver().notifyChange(uri.build(), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
