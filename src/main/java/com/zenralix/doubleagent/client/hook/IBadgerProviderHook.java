package com.zenralix.doubleagent.client.hook;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.client.badger.IShortcutProviderBadger;

import java.lang.reflect.Method;

/**
 * A launcher's badge provider: a clone's badge write goes to the engine (the badger reports it)
 * instead of the launcher, which would badge the host.
 */
public class IBadgerProviderHook extends IExternalContentProviderHook {
    public static final String DESCRIPTOR = "BadgerProvider";

    private final IShortcutProviderBadger mBadger;

    public IBadgerProviderHook(Context context, IInterface provider, IShortcutProviderBadger badger) {
        super(context, provider, DESCRIPTOR);
        mBadger = badger;
    }

    @Override
    protected void registerMethodHooks() {
        super.registerMethodHooks();
        mHandlers.put("insert", new updateBadge());
        mHandlers.put("update", new updateBadge());
        mHandlers.put("call", new updateBadge());
    }

    /**
     * insert answers with its Uri, update with one row, call with an empty Bundle; a call
     * carries the values in its extras.
     */
    class updateBadge extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            int index = findFirstInArgs(args, ContentValues.class, 0);
            ContentValues values = index >= 0 ? (ContentValues) args[index] : null;
            int extras = findFirstInArgs(args, Bundle.class, 0);
            if (values == null && extras >= 0) {
                values = new ContentValues();
                Bundle bundle = (Bundle) args[extras];
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof Integer) {
                        values.put(key, (Integer) value);
                    } else if (value != null) {
                        values.put(key, value.toString());
                    }
                }
            }
            if (values == null) {
                return false;
            }
            mBadger.updateBadgerInfo(values);
            int uri = findFirstInArgs(args, Uri.class, 0);
            setFakedResult("insert".equals(method.getName()) ? (uri >= 0 ? args[uri] : null)
                    : "update".equals(method.getName()) ? (Object) 1 : new Bundle());
            return true;
        }
    }
}
