package com.zenralix.parallel.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServiceProvider extends ContentProvider {
    private Map<String, IBinder> binders;

    public ServiceProvider() {
    }

    public static Uri getServiceUri(Context context) {
        return Uri.parse(String.format("content://%1$s.local_service", context.getPackageName()));
    }

    @Override
    public boolean onCreate() {
        // call can run on several binder threads at once, so the map is synchronized.
        binders = Collections.synchronizedMap(new HashMap<String, IBinder>());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String
            sortOrder) {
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

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case "add":
                if (getContext() == null) return null;
                // Sets the app's class loader so getParcelable can rebuild IBinderWrapper from the
                // Bundle.
                extras.setClassLoader(getContext().getClassLoader());
                IBinderWrapper wrapper = (IBinderWrapper) extras.getParcelable("binder");
                if (wrapper != null) {
                    // A second add with the same name replaces the earlier binder. Without a
                    // wrapper nothing is stored, but an empty Bundle is still returned.
                    binders.put(arg, wrapper.getBinder());
                }
                return new Bundle();
            case "get":
                // An unknown name, like any method other than add or get, ends in the null return
                // below.
                IBinder binder = binders.get(arg);
                if (binder != null) {
                    Bundle result = new Bundle();
                    result.putParcelable("binder", new IBinderWrapper(binder));
                    return result;
                }
        }
        return null;
    }
}
