package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * A provider of the host's own processes reached by a clone. Its contract is the authority, so
 * overrides can be registered per provider (BinderHook.registerOverrideMethodHandler).
 */
public class IInternalContentProviderHook extends IExternalContentProviderHook {
    public IInternalContentProviderHook(Context context, IInterface provider, String authority) {
        super(context, provider, authority);
    }
}
