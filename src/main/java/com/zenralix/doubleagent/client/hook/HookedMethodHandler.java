/*
 * A per-method template that BinderHook calls. beforeInvoke may short-circuit with a faked result;
 * otherwise the real method runs and afterInvoke may rewrite its result. Nested subclasses cover
 * package-name swapping and fixed-result stubs.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;

import java.lang.reflect.Method;

public class HookedMethodHandler {
    private static final String TAG = "LBE-Sec";
    private Object mFakedResult = null;
    private boolean mUseFakedResult = false;

    /**
     * Synchronized because the faked-result state lives in instance fields, so one handler
     * instance serialises all its calls; both fields are reset first so state from a previous call
     * cannot leak.
     */
    public final synchronized Object invoke(Object thiz, Method method, Object[] args, Context ctx)
            throws Throwable {
        mUseFakedResult = false;
        mFakedResult = null;

        Object result = null;
        // Both conditions are needed: returning true without calling setFakedResult still runs the
        // real method. DisabledApi(null) returns null without invoking.
        if (beforeInvoke(thiz, method, args, ctx) && mUseFakedResult) {
            result = mFakedResult;
        } else {
            result = afterInvoke(thiz, method, args, method.invoke(thiz, args), ctx);
        }

        return result;
    }

    /**
     * A null result is valid, since the separate flag marks that a fake was set.
     */
    protected void setFakedResult(Object result) {
        mFakedResult = result;
        mUseFakedResult = true;
    }

    protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
        return false;
    }

    protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result,
                                 Context ctx) {
        return result;
    }

    /**
     * Position 0 swaps the first argument.
     */
    public static HookedMethodHandler createPluginToHostMapper() {
        return new PackageNameSwapMethodHandler(0);
    }

    /**
     * Position -1 swaps the last argument.
     */
    public static HookedMethodHandler createTailPluginToHostMapper() {
        return new PackageNameSwapMethodHandler(-1);
    }

    public static class PackageNameSwapMethodHandler extends HookedMethodHandler {
        private int position;

        public PackageNameSwapMethodHandler(int position) {
            this.position = position;
        }

        @Override
        protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result, Context ctx) {
            return super.afterInvoke(thiz, method, args, result, ctx);
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            if (args != null) {
                // A negative position counts from the end: with 4 args and position -1 the index
                // is 3, and with position -5 it is out of range and nothing changes.
                int realPosition = position < 0 ? args.length + position : position;
                if (realPosition >= 0 && realPosition < args.length) {
                    // Only a null or String slot is replaced; an argument of any other type is
                    // left as is.
                    if (args[realPosition] == null || args[realPosition] instanceof String) {
                        args[realPosition] = ctx.getPackageName();
                    }
                }
            }
            // Returns false, so the real call proceeds with the rewritten args.
            return super.beforeInvoke(thiz, method, args, ctx);
        }
    }

    public static class DisabledApi extends HookedMethodHandler {

        private Object result;

        public DisabledApi(Object result) {
            this.result = result;
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            setFakedResult(result);
            return true;
        }
    }
}
