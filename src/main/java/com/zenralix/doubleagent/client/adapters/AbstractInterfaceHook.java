package com.zenralix.doubleagent.client.adapters;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.client.hook.BinderHook;
import com.zenralix.doubleagent.client.hook.HookedMethodHandler;

import java.lang.reflect.Method;

/**
 * A hook over an interface that a cloned app gets from another app rather than from the system.
 * Methods without a handler of their own go to mCatchAllHandler when a subclass sets one.
 */
public abstract class AbstractInterfaceHook extends BinderHook {
    /** The cloned app's context; mContext is the host's. */
    protected Context mTargetContext;
    protected HookedMethodHandler mCatchAllHandler;

    protected AbstractInterfaceHook(Context hostContext, Context targetContext, IInterface target, String descriptor) {
        super(hostContext, target, descriptor);
        mTargetContext = targetContext;
    }

    @Override
    protected HookedMethodHandler getMethodHandler(Method method) {
        HookedMethodHandler handler = super.getMethodHandler(method);
        return handler != null ? handler : mCatchAllHandler;
    }

    @Override
    protected void registerMethodHooks() {
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return false;
    }
}
