package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * Answers the "contexthub" service with fixed values: no hubs, no hub info, and 0 for callback
 * registration.
 */
public class IContextHubManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "contexthub";
    public static final String CONTEXTHUB_SERVICE = "contexthub_service";

    protected IContextHubManagerHook(Context host, IInterface hookedInterface) {
        super(host, hookedInterface, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("registerCallback", new registerCallback());
        mHandlers.put("getContextHubHandles", new getContextHubHandles());
        mHandlers.put("getContextHubInfo", new getContextHubInfo());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class registerCallback extends HookedMethodHandler {

        private registerCallback() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Every registration gets 0, whatever callback is passed.
            setFakedResult(0);
            return true;
        }
    }

    class getContextHubHandles extends HookedMethodHandler {

        private getContextHubHandles() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Returns an empty array rather than null, so callers that iterate the handles see
            // zero hubs.
            setFakedResult(new int[]{});
            return true;
        }
    }


    class getContextHubInfo extends HookedMethodHandler {

        private getContextHubInfo() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Returns null for any handle, consistent with the empty handle list.
            setFakedResult(null);
            return true;
        }
    }
}
