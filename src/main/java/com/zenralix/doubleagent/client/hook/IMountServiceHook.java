package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.client.IOUtils;

import java.lang.reflect.Method;

public class IMountServiceHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "mount";

    protected IMountServiceHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("mkdirs", new mkdirs());
    }

    /**
     * (callingPkg, path): the system makes only the caller's own app directories, so the clone's
     * path goes as the host's directory it is redirected to.
     */
    static class mkdirs extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            swapPackages(args, ctx);
            if (args != null && args.length > 1 && args[1] instanceof String) {
                args[1] = IOUtils.resolvePath((String) args[1]);
            }
            return false;
        }
    }
}
