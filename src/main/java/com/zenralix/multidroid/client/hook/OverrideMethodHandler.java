/*
 * Lets subclasses act on a hooked method by overriding shouldInterceptCall and adjustResult,
 * without extending the delegate library's handler themselves. Each instance creates one inner
 * Transport that extends the library's OverrideMethodHandler and routes beforeChain to
 * shouldInterceptCall and afterChain to adjustResult. ObjectPool.registerHookHandler hands that
 * Transport to BinderHook. By default no call is intercepted and results pass through unchanged.
 */
package com.zenralix.multidroid.client.hook;

import android.content.Context;
import android.support.annotation.Keep;

import java.lang.reflect.Method;

public class OverrideMethodHandler {
    private Transport transport;

    public OverrideMethodHandler() {
        transport = new Transport();
    }

    protected final void clearFakedResult() {
        transport.setFakedResult(null);
    }

    protected boolean shouldInterceptCall(Object receiver, Method method, Object[] args, Context originalContext) {
        return false;
    }

    protected Object adjustResult(Object returnVal, Context originalContext) {
        return returnVal;
    }

    final Transport getTransport() {
        return transport;
    }

    @Keep
    class Transport extends com.zenralix.doubleagent.client.hook.OverrideMethodHandler {

        private Transport() {
        }

        @Override
        protected void setFakedResult(Object faked) {
            super.setFakedResult(faked);
        }

        @Override
        protected boolean beforeChain(Object receiver, Method method, Object[] args, Context originalContext) {
            return shouldInterceptCall(receiver, method, args, originalContext);
        }

        @Override
        protected Object afterChain(Object receiver, Method method, Object[] args, Object result, Context originalContext) {
            // Only the result and the original context reach adjustResult; the receiver, method
            // and arguments are not passed on.
            return adjustResult(result, originalContext);
        }
    }
}
