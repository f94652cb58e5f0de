package com.zenralix.doubleagent.client.adapters.samsung;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.client.adapters.AbstractInterfaceHook;
import com.zenralix.doubleagent.client.hook.HookedMethodHandler;

import java.lang.reflect.Method;

/**
 * Hook for the IHealth interface that rewrites the target app's package name to the host's in the
 * outgoing arguments before each call proceeds.
 */
public class ISamsungIHealthHook extends AbstractInterfaceHook {
    public static final String DESCRIPTOR = "com.samsung.android.sdk.healthdata.IHealth";

    public ISamsungIHealthHook(Context hostContext, Context targetContext, IInterface targetInterface) {
        super(hostContext, targetContext, targetInterface, DESCRIPTOR);
        mCatchAllHandler = new renameCallingPackage();
    }

    class renameCallingPackage extends HookedMethodHandler {
        private renameCallingPackage() {
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Records the arguments as received; the second dump after the loop shows them after
            // rewriting.
            dumpMethodCall(method, args);
            // Assumes args is non-null. dumpMethodCall checks for null, but this loop would throw
            // on a null array.
            for (int i = 0; i < args.length; i++) {
                // Only an exact match of the target's package name is replaced. Other strings,
                // including ones that merely contain it, pass through unchanged.
                if (args[i] instanceof String && mTargetContext.getPackageName().equals(args[i])) {
                    args[i] = mContext.getPackageName();
                } else if (args[i] instanceof Bundle) {
                    Bundle bundle = (Bundle) args[i];
                    // Only the top-level "packageName" key of a Bundle is checked. Other keys and
                    // nested bundles are left as they are.
                    String packageName = bundle.getString("packageName");
                    if (packageName != null && mTargetContext.getPackageName().equals(packageName)) {
                        // The Bundle is modified in place, so the caller's object also carries the
                        // host name afterwards. The reassignment below stores the same reference.
                        bundle.putString("packageName", mContext.getPackageName());
                        args[i] = bundle;
                    }
                }
            }
            dumpMethodCall(method, args);
            // The base class still decides how the call proceeds, using the rewritten args.
            return super.beforeInvoke(receiver, method, args, hostContext);
        }

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context
                hostContext) {

            // The result is passed back untouched; only the arguments are rewritten.
            return super.afterInvoke(receiver, method, args, result, hostContext);
        }

        /**
         * Builds "call Owner.method(String(a), null, )". Every entry ends with ", ", so the last
         * one is followed directly by ")".
         */
        private void dumpMethodCall(Method method, Object[] args) {
            StringBuilder builder = new StringBuilder();
            builder.append("call ");
            builder.append(method.getDeclaringClass().getName());
            builder.append(".");
            builder.append(method.getName());
            builder.append("(");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    if (arg == null) {
                        builder.append("null, ");
                    } else {
                        builder.append(arg.getClass().getSimpleName());
                        builder.append('(');
                        builder.append(arg.toString());
                        builder.append("), ");
                    }
                }
            }
            builder.append(")");
        }

    }
}
