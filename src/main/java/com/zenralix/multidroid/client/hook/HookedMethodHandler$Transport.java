/*
 * Subclasses the delegate library's HookedMethodHandler with hooks that add no behaviour of their
 * own: beforeInvoke answers false and afterInvoke hands back the result it received. It keeps the
 * ObjectPool given to its private constructor, and setFakedResult just passes the value to the
 * base class.
 */
package com.zenralix.multidroid.client.hook;

import android.content.Context;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.client.hook.HookedMethodHandler;

import java.lang.reflect.Method;

@Keep
class HookedMethodHandler$Transport extends HookedMethodHandler {
    final ObjectPool objectPool;

    private HookedMethodHandler$Transport(ObjectPool objectPool) {
        this.objectPool = objectPool;
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context originalContext) {
        return false;
    }

    @Override
    protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context originalContext) {
        return result;
    }

    @Override
    protected void setFakedResult(Object faked) {
        super.setFakedResult(faked);
    }
}
