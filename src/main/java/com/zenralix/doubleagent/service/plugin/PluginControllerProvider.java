/*
 * Content provider whose call() handles three commands (register, unregister and get_controller)
 * by forwarding them to the plugin manager for the package named in arg. Each command first checks
 * that the calling UID owns a package whose name equals arg, so a caller can act only on its own
 * package. A failed check or an unknown method returns null. The query, insert, update, delete and
 * getType methods do nothing.
 */
package com.zenralix.doubleagent.service.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenralix.doubleagent.service.DAActivityManager;

public class PluginControllerProvider extends ContentProvider {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_UNREGISTER = "unregister";
    public static final String COMMAND_GET_CONTROLLER = "get_controller";

    public static final String KEY_RESULT = "result";

    private DAActivityManager mActivityManager;

    public PluginControllerProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The manager is fetched lazily on the first call, not in onCreate.
     */
    private void initManagerIfNeed() {
        if (mActivityManager == null) {
            mActivityManager = DAActivityManager.getInstance(getContext());
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        initManagerIfNeed();
        if (COMMAND_REGISTER.equals(method)) {
            return doRegister(arg);
        } else if (COMMAND_UNREGISTER.equals(method)) {
            return doUnregister(arg);
        } else if (COMMAND_GET_CONTROLLER.equals(method)) {
            return doGetController(arg);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private Bundle doRegister(String plugin) {
        if (!validateCaller(plugin)) {
            return null;
        }
        Bundle result = new Bundle();
        // The registration outcome is returned as a boolean under KEY_RESULT.
        boolean ret = mActivityManager.getPluginManager().registerPlugin(plugin);
        result.putBoolean(KEY_RESULT, ret);
        return result;
    }

    private Bundle doUnregister(String plugin) {
        if (!validateCaller(plugin)) {
            return null;
        }
        mActivityManager.getPluginManager().unregisterPlugin(plugin);
        // An empty bundle is returned whatever the outcome, so callers can only tell a passed
        // check from a rejected one (null).
        Bundle result = new Bundle();
        return result;
    }

    private Bundle doGetController(String plugin) {
        if (!validateCaller(plugin)) {
            return null;
        }
        Bundle result = new Bundle();
        IBinder controller = mActivityManager.getPluginManager().getPluginController(plugin);
        // The controller binder is stored under KEY_RESULT and may be null if the manager has
        // none.
        result.putBinder(KEY_RESULT, controller);
        return result;
    }

    /**
     * A UID can be shared by several packages, so a match on any of them is enough to allow the
     * call.
     */
    private boolean validateCaller(String plugin) {
        String[] calleePackage = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
        boolean allowed = false;
        for (String pkg : calleePackage) {
            if (TextUtils.equals(pkg, plugin)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }
}
