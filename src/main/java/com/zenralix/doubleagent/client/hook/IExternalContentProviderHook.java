/*
 * Base hook for a content provider's Binder interface: each listed provider method gets the shared
 * plugin-to-host mapper handler, and call is added from JELLY_BEAN_MR2 while refresh is added on
 * Android O. Subclasses such as the downloads hook replace this registration with their own and
 * may pass a different descriptor through the protected constructor.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.zenralix.doubleagent.client.MachineUtils;

class IExternalContentProviderHook extends BinderHook {
    /**
     * Descriptor that the public constructor passes to BinderHook.
     */
    public static final String DESCRIPTOR = "ContentProvider";

    public IExternalContentProviderHook(Context context, IInterface top) {
        super(context, top, DESCRIPTOR);
    }

    protected IExternalContentProviderHook(Context context, IInterface top, String descriptor) {
        super(context, top, descriptor);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("query", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("insert", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("bulkInsert", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("delete", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("update", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("openFile", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("openAssetFile", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("applyBatch", HookedMethodHandler.createPluginToHostMapper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mHandlers.put("call", HookedMethodHandler.createPluginToHostMapper());
        }
        mHandlers.put("canonicalize", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("uncanonicalize", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("openTypedAssetFile", HookedMethodHandler.createPluginToHostMapper());
        if (MachineUtils.isAndroid_O()) {
            mHandlers.put("refresh", HookedMethodHandler.createPluginToHostMapper());
        }

    }

    @Override
    protected boolean shouldRegisterHooks() {
        // Always true, so the hooks are registered regardless of device or SDK level.
        return true;
    }


}
