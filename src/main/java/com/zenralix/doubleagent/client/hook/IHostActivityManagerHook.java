package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * The host process keeps the activity manager as it is: this hook only carries the overrides
 * registered for the "activity" contract (ObjectPool.registerHookHandler).
 */
public class IHostActivityManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "activity";

    protected IHostActivityManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return false;
    }
}
