package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * Replaces the package name that callers pass to createVirtualDisplay.
 */
public class IDisplayManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "display";

    protected IDisplayManagerHook(Context host, IInterface hookedInterface) {
        super(host, hookedInterface, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("createVirtualDisplay", new createVirtualDisplay());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    static class createVirtualDisplay extends HookedMethodHandler {
        private createVirtualDisplay() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // Index of the package name argument differs before Lollipop
            int i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                i = 2;
            else
                i = 1;

            // A null or String at that index is replaced with the host's package name. Any other
            // type is left as it is, and an array too short for the index passes through
            // untouched.
            if (args != null && args.length > i && (args[i] == null || args[i] instanceof String)) {
                args[i] = host.getPackageName();
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }
}
