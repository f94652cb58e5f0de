/*
 * Hooks the "media_session" service. createSession swaps the package name at argument 0 and wraps
 * the returned session in an ISessionHook proxy. Listener add and remove calls are answered with
 * null. getSessions is answered with one shared empty list. Together with ISessionHook and
 * ISessionControllerHook, this forms a chain: createSession wraps the session, the session's
 * getController wraps the controller, and the controller's calls get the hosted package.
 */
package com.zenralix.doubleagent.client.hook;

import Reflection.android.media.session.ISession;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class ISessionManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "media_session";

    protected ISessionManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("createSession", new createSession(0));
        mHandlers.put("addSessionsListener", new DiscardApiCall());
        mHandlers.put("removeSessionsListener", new DiscardApiCall());
        // One list instance is stored and returned for every call, so anything a caller adds to it
        // shows up in later results.
        mHandlers.put("getSessions", new ForgeResult(new ArrayList<>()));
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    /**
     * The answer is fixed at construction. beforeInvoke hands back the same stored object every
     * time and returns true.
     */
    class ForgeResult extends HookedMethodHandler {
        private Object result;
        public ForgeResult(Object result) {
            this.result = result;
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            setFakedResult(result);
            return true;
        }
    }

    class DiscardApiCall extends HookedMethodHandler {
        private DiscardApiCall() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Both listener calls are answered with a null result.
            setFakedResult(null);
            return true;
        }

    }

    class createSession extends HookedMethodHandler.PackageNameSwapMethodHandler {
        public createSession(int packageNameArgIndex) {
            super(packageNameArgIndex);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context hostContext) {
            // result must be a non-null IInterface, because its class loader and the cast below
            // depend on it.
            BinderHook hooker = new ISessionHook(hostContext, (IInterface) result);
            IInterface proxy = (IInterface) Proxy.newProxyInstance(result.getClass().getClassLoader(),
                    new Class[]{ISession.Class}, hooker);
            // The hook is given its own proxy before that proxy is returned to the caller.
            hooker.attachProxyInterface(proxy);
            return super.afterInvoke(receiver, method, args, proxy, hostContext);
        }
    }


}
