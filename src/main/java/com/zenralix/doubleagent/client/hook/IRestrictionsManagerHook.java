/*
 * Hooks the "restrictions" service by routing getApplicationRestrictions through the shared
 * handler built by HookedMethodHandler.createPluginToHostMapper.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IRestrictionsManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "restrictions";

    protected IRestrictionsManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getApplicationRestrictions", HookedMethodHandler.createPluginToHostMapper());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }
}
