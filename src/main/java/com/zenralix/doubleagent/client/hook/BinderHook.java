/*
 * Intercepts calls on a binder interface as a reflection InvocationHandler and routes each call by
 * method name alone. A process-wide override table, keyed by descriptor and method name, is
 * checked first. Next comes this instance's mHandlers map, which subclasses fill in
 * registerMethodHooks during construction. If neither has an entry, the call goes straight to
 * mTarget. attachProxyInterface wraps the real binder in a BinderProxy and hooks asBinder so that
 * both return the proxy.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.zenralix.doubleagent.utility.CopyOnWriteMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Invocation handler that intercepts calls on a binder interface
 */
public abstract class BinderHook implements InvocationHandler {

    /**
     * context
     */
    protected Context mContext;
    /**
     * real binder interface
     */
    protected IInterface mTarget;

    // Binder interface descriptor name
    protected String mDescriptor;

    // Overrided IBinder
    protected IBinder mIBinder;

    /**
     * Keyed by method name only, so every overload of a name shares one handler; a later put for
     * the same name replaces the earlier one.
     */
    protected Map<String, HookedMethodHandler> mHandlers;

    /**
     * Lets lookups skip the map entirely while no override is registered; it is only written while
     * holding the OVERRIDE_MAP lock.
     */
    private static volatile boolean ENABLE_OVERRIDE;
    /**
     * Outer key is the interface descriptor (contract), inner key is the method name.
     */
    private static CopyOnWriteMap<String, CopyOnWriteMap<String, OverrideMethodHandler>> OVERRIDE_MAP;

    /**
     * subclass override this method to register required hooks
     */
    protected abstract void registerMethodHooks();

    protected abstract boolean shouldRegisterHooks();

    static {
        OVERRIDE_MAP = new CopyOnWriteMap();
        ENABLE_OVERRIDE = false;
    }

    /**
     * Replaces any handler already registered for the same contract and method, and switches
     * override lookups on.
     */
    public static void registerOverrideMethodHandler(String contract, String method, OverrideMethodHandler handler) {
        synchronized (OVERRIDE_MAP) {
            CopyOnWriteMap<String, OverrideMethodHandler> methodMap = OVERRIDE_MAP.get(contract);

            if (methodMap == null) {
                methodMap = new CopyOnWriteMap();
                OVERRIDE_MAP.put(contract, methodMap);
            }

            methodMap.put(method, handler);

            ENABLE_OVERRIDE = true;
        }
    }

    /**
     * The handler argument is not compared, so whatever is registered under that method name is
     * removed. A contract's inner map is dropped only when a removal succeeded and left it empty,
     * and the flag turns off once no contract is left.
     */
    public static void unregisterOverrideMethodHandler(String contract, String method, OverrideMethodHandler handler) {
        synchronized (OVERRIDE_MAP) {
            CopyOnWriteMap<String, OverrideMethodHandler> methodMap = OVERRIDE_MAP.get(contract);
            if (methodMap != null) {
                if (methodMap.remove(method) != null && methodMap.size() == 0) {
                    OVERRIDE_MAP.remove(contract);
                }
            }

            ENABLE_OVERRIDE = OVERRIDE_MAP.size() > 0;
        }
    }

    /**
     * Reads without taking the lock, relying on the volatile flag; the result is null when
     * overrides are off or nothing matches.
     */
    private static OverrideMethodHandler getMethodHandlerOverride(String contract, String method) {
        OverrideMethodHandler handler = null;
        if (ENABLE_OVERRIDE) {
            CopyOnWriteMap<String, OverrideMethodHandler> methodMap = OVERRIDE_MAP.get(contract);
            if (methodMap != null) {
                handler = methodMap.get(method);
            }
        }

        return handler;
    }

    protected BinderHook(Context context, IInterface target, String descriptor) {
        this.mContext = context;
        this.mTarget = target;
        this.mDescriptor = descriptor;
        this.mHandlers = new HashMap<>();

        // Runs from the superclass constructor, so subclass instance fields are not yet
        // initialised when registerMethodHooks executes.
        if (shouldRegisterHooks()) {
            registerMethodHooks();
        }
    }

    protected OverrideMethodHandler getMethodHandlerOverride(Method method) {
        return getMethodHandlerOverride(mDescriptor, method.getName());
    }

    protected HookedMethodHandler getMethodHandler(Method method) {
        return mHandlers.get(method.getName());
    }

    /**
     * Order: override, then local handler, then the real target. For example, with an override for
     * "set" on the alarm descriptor and a local "set" handler, the override runs and receives the
     * local handler.
     */
    @Override
    public Object invoke(Object object, Method method, Object[] args) throws Throwable {
        try {
            OverrideMethodHandler override = getMethodHandlerOverride(method);
            HookedMethodHandler handler = getMethodHandler(method);
            if (override != null) {
                // The local handler is passed along so the override can chain to it; it may be
                // null.
                return override.invokeChain(mTarget, method, args, mContext, handler);
            } else if (handler != null) {
                return handler.invoke(mTarget, method, args, mContext);
            }
            return method.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            // Unwraps reflection's wrapper so the caller sees the exception the service method
            // itself threw.
            throw e.getTargetException();
        }
    }

    /**
     * Must run before getIBinder returns anything but null; it also replaces any "asBinder"
     * handler a subclass registered.
     */
    public void attachProxyInterface(IInterface service) {
        mIBinder = new BinderProxy(mTarget.asBinder(), service);
        mHandlers.put("asBinder", new asBinder());
    }

    public IBinder getIBinder() {
        return mIBinder;
    }

    /**
     * Returns -1 for null args, no match, or a startIndex at or past the end. Example: args {1,
     * "a", "b"} with String.class from 0 gives 1.
     */
    protected static int findFirstInArgs(Object[] args, Class<?> clazz, int startIndex) {
        if (args != null) {
            for (int i = startIndex; i < args.length; i++) {
                if (clazz.isInstance(args[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * While mIBinder is null this returns false, so the real asBinder runs.
     */
    class asBinder extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            boolean hooked = false;

            if (mIBinder != null) {
                setFakedResult(mIBinder);
                hooked = true;
            }

            return hooked;
        }
    }
}
