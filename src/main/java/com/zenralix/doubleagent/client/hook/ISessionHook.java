/*
 * Wraps a media session binder so that getController returns a proxy whose calls pass through
 * ISessionControllerHook. ISessionManagerHook builds this hook for each session that createSession
 * returns.
 */
package com.zenralix.doubleagent.client.hook;

import Reflection.android.media.session.ISessionController;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ISessionHook extends BinderHook {
    private static final String DESCRIPTOR = "ISession";

    protected ISessionHook(Context context, IInterface target) {
        super(context, target, DESCRIPTOR);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getController", new getController());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class getController extends HookedMethodHandler {
        private getController() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context hostContext) {
            // result must be a non-null IInterface, since it is cast here and its class loader is
            // used below.
            BinderHook hooker = new ISessionControllerHook(hostContext, (IInterface) result);
            // The proxy implements the controller interface class from the Reflection mirror and
            // is defined in the result's own class loader.
            IInterface proxy = (IInterface) Proxy.newProxyInstance(result.getClass().getClassLoader(),
                    new Class[]{ISessionController.Class}, hooker);
            return super.afterInvoke(receiver, method, args, proxy, hostContext);
        }
    }
}
