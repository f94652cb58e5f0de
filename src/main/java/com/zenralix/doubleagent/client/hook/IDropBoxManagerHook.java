/*
 * Hooks the system dropbox Binder service so that getNextEntry never reaches the real service, and
 * the app always gets a null entry back.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

public class IDropBoxManagerHook extends BinderHook {

    public static final String SERVICE_NAME = "dropbox";

    protected IDropBoxManagerHook(Context context, IInterface hookedInterface) {
        super(context, hookedInterface, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getNextEntry", new getNextEntry());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class getNextEntry extends HookedMethodHandler {

        private getNextEntry() {
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // With a faked null result and true returned, the real call is skipped, so the caller
            // sees no entries.
            setFakedResult(null);
            return true;
        }
    }
}
