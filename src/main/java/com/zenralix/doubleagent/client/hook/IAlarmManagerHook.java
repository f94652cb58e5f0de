/*
 * Hooks the alarm service. "set" has its WorkSource argument cleared and, on newer SDKs, its first
 * String replaced with the hosted package. "setTime" and "setTimeZone" return faked results
 * without reaching the service.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.os.WorkSource;

import com.zenralix.doubleagent.client.DAClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IAlarmManagerHook extends BinderHook {
    public static final String SERVICE_NAME = Context.ALARM_SERVICE;

    protected IAlarmManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        // SDK levels above 23 use the variant that also rewrites the package.
        if (Build.VERSION.SDK_INT > 23) {
            mHandlers.put("set", new RemoveWorksourceNougat());
        } else {
            mHandlers.put("set", new RemoveWorksource());
        }
        mHandlers.put("setTime", new setTime());
        mHandlers.put("setTimeZone", new setTimeZone());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class RemoveWorksourceNougat extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            // Only the first String argument is replaced.
            int packageIndex = findFirstInArgs(args, String.class, 0);
            if (packageIndex >= 0) {
                args[packageIndex] = DAClient.getHostedPackage();
            }

            int workSourceIndex = findFirstInArgs(args, WorkSource.class, 0);
            if (workSourceIndex >= 0) {
                args[workSourceIndex] = null;
            }
            boolean handled = false;
            // When the manufacturer string matches, the real method is called here directly. The
            // listed exceptions are swallowed and leave the result null, and that result is faked
            // so invoke does not call the method a second time.
            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                Object result = null;
                try {
                    result = method.invoke(object, args);
                } catch (SecurityException|IllegalAccessException|InvocationTargetException e) {
                }
                setFakedResult(result);
                handled = true;
            }
            return handled;
        }
    }

    class RemoveWorksource extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            int workSourceIndex = findFirstInArgs(args, WorkSource.class, 0);
            if (workSourceIndex >= 0) {
                args[workSourceIndex] = null;
            }
            // Returns false so the real set runs with the WorkSource nulled.
            return false;
        }
    }

    class setTime extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            // Returns Boolean false from SDK 21 on and null on earlier levels.
            setFakedResult(Build.VERSION.SDK_INT >= 21 ? Boolean.valueOf(false) : null);
            return true;
        }
    }

    class setTimeZone extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            setFakedResult(null);
            return true;
        }
    }
}
