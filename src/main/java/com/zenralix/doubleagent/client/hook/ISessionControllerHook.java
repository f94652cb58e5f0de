/*
 * Wraps a media session controller binder so that calls carry the hosted package. adjustVolume and
 * setVolumeTo replace a String at argument index 2 with DAClient.getHostedPackage() before the
 * call, and getPackageName replaces a String result after it. ISessionHook creates one instance
 * per controller it returns and passes DESCRIPTOR to BinderHook where other hooks pass a service
 * name.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.client.DAClient;

import java.lang.reflect.Method;

public class ISessionControllerHook extends BinderHook {
    private static final String DESCRIPTOR = "ISessionController";

    protected ISessionControllerHook(Context context, IInterface target) {
        super(context, target, DESCRIPTOR);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("adjustVolume", new adjustVolume());
        mHandlers.put("setVolumeTo", new setVolumeTo());
        mHandlers.put("getPackageName", new getPackageName());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class getPackageName extends HookedMethodHandler {
        private getPackageName() {}

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context hostContext) {
            // A null or non-String result passes through unchanged.
            if (result != null && result instanceof String) {
                result = DAClient.getHostedPackage();
            }
            return super.afterInvoke(receiver, method, args, result, hostContext);
        }
    }

    class setVolumeTo extends HookedMethodHandler {
        private setVolumeTo() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Fewer than three arguments, or a non-String at index 2 (null included), leaves the
            // arguments as they are.
            if (args != null && args.length >= 3) {
                if (args[2] instanceof String) {
                    args[2] = DAClient.getHostedPackage();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    class adjustVolume extends HookedMethodHandler {
        private adjustVolume() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Same rule as setVolumeTo: only a String at index 2 is replaced.
            if (args != null && args.length >= 3) {
                if (args[2] instanceof String) {
                    args[2] = DAClient.getHostedPackage();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }
}
