package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;
import android.provider.Settings;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.service.DAUser;

import java.lang.reflect.Method;

/**
 * The settings a clone writes are its own (kept by the engine per clone user), and it reads them
 * back before the system's; its Android ID is the clone user's.
 */
public class ISettingsProviderHook extends IExternalContentProviderHook {
    public static final String AUTHORITY = "settings";

    /** The table a settings call names ("GET_secure", "PUT_system", ...), as the engine keeps it. */
    public static final int TYPE_SYSTEM = 0, TYPE_SECURE = 1, TYPE_GLOBAL = 2;

    public ISettingsProviderHook(Context context, IInterface provider) {
        super(context, provider, AUTHORITY);
    }

    @Override
    protected void registerMethodHooks() {
        super.registerMethodHooks();
        mHandlers.put("call", new call());
    }

    static int type(String table) {
        return "secure".equals(table) ? TYPE_SECURE : "global".equals(table) ? TYPE_GLOBAL : TYPE_SYSTEM;
    }

    /**
     * call(caller, [authority,] method, name, extras): the last three arguments are the same in
     * every release.
     */
    static class call extends HookedMethodHandler.PackageNameSwapMethodHandler {
        call() {
            super(0);
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            int n = args.length;
            if (!(args[n - 3] instanceof String) || !(args[n - 2] instanceof String)) {
                return super.beforeInvoke(thiz, method, args, ctx);
            }
            String[] op = ((String) args[n - 3]).split("_", 2);
            String name = (String) args[n - 2];
            Bundle extras = (Bundle) args[n - 1];
            if (op.length < 2) {
                return super.beforeInvoke(thiz, method, args, ctx);
            }
            int type = type(op[1]);
            LocalActivityService activities = LocalActivityService.getInstance();
            if ("GET".equals(op[0])) {
                DAUser user = DAClient.getDAUser();
                String value = type == TYPE_SECURE && Settings.Secure.ANDROID_ID.equals(name) && user != null
                        ? user.androidId : activities.getSettingsProviderValue(type, name);
                if (value == null) {
                    return super.beforeInvoke(thiz, method, args, ctx);
                }
                Bundle result = new Bundle();
                result.putString(Settings.NameValueTable.VALUE, value);
                setFakedResult(result);
            } else if ("PUT".equals(op[0])) {
                activities.putSettingsProviderValue(type, name,
                        extras != null ? extras.getString(Settings.NameValueTable.VALUE) : null);
                setFakedResult(new Bundle());
            } else if ("DELETE".equals(op[0])) {
                activities.deleteSettingsProviderValue(type, name);
                setFakedResult(new Bundle());
            } else {
                return super.beforeInvoke(thiz, method, args, ctx);
            }
            return true;
        }
    }
}
