package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.DAUser;

import java.lang.reflect.Method;

/**
 * A hook over a system service that checks the calling package against the caller's uid. A
 * clone's package is unknown to the system under the host's uid, so every method without a
 * handler of its own names the host instead wherever a String argument names a package of the
 * space.
 */
public abstract class CallingPackageHook extends BinderHook {
    private final HookedMethodHandler mSwapPackages = new HookedMethodHandler() {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            swapPackages(args, ctx);
            return false;
        }
    };

    protected CallingPackageHook(Context context, IInterface target, String descriptor) {
        super(context, target, descriptor);
    }

    static void swapPackages(Object[] args, Context ctx) {
        LocalPackageService packages = LocalPackageService.getInstance();
        if (args == null || packages == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String && packages.isPluginPackage((String) args[i])) {
                args[i] = ctx.getPackageName();
            }
        }
    }

    @Override
    protected HookedMethodHandler getMethodHandler(Method method) {
        HookedMethodHandler handler = super.getMethodHandler(method);
        return handler != null ? handler : mSwapPackages;
    }

    @Override
    protected void registerMethodHooks() {
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    /**
     * Answers with the clone user's own value of a device identity (DAUser); a user without one
     * gets the system's answer.
     */
    abstract static class UserIdentity extends HookedMethodHandler {
        protected abstract Object identity(DAUser user, Object[] args);

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            DAUser user = DAClient.getDAUser();
            Object value = user != null ? identity(user, args) : null;
            if (value != null) {
                setFakedResult(value);
                return true;
            }
            swapPackages(args, ctx);
            return false;
        }
    }

    static class Imei extends UserIdentity {
        @Override
        protected Object identity(DAUser user, Object[] args) {
            return user.imei;
        }
    }

    static class SimSerialNumber extends UserIdentity {
        @Override
        protected Object identity(DAUser user, Object[] args) {
            return user.simSerialNumber;
        }
    }
}
