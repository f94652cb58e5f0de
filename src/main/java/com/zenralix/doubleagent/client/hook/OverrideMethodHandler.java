package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * A process-wide handler registered through BinderHook.registerOverrideMethodHandler. It runs
 * around the per-instance handler of the hook, which it receives as the next link of the chain.
 */
public class OverrideMethodHandler {
    private Object mFakedResult = null;

    /**
     * A faked result answers the call only when beforeChain returns true and the result is not
     * null; otherwise the per-instance handler (or the real method when there is none) runs and
     * afterChain sees its result.
     */
    public final Object invokeChain(IInterface target, Method method, Object[] args, Context ctx,
                                                 HookedMethodHandler next) throws Throwable {
        Object faked;
        synchronized (this) {
            mFakedResult = null;
            faked = beforeChain(target, method, args, ctx) ? mFakedResult : null;
        }
        if (faked != null) {
            return faked;
        }
        Object result = next != null ? next.invoke(target, method, args, ctx) : method.invoke(target, args);
        synchronized (this) {
            return afterChain(target, method, args, result, ctx);
        }
    }

    protected void setFakedResult(Object result) {
        mFakedResult = result;
    }

    protected boolean beforeChain(Object thiz, Method method, Object[] args, Context ctx) {
        return false;
    }

    protected Object afterChain(Object thiz, Method method, Object[] args, Object result, Context ctx) {
        return result;
    }
}
