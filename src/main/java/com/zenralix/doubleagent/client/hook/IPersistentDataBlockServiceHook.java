package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IPersistentDataBlockServiceHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "persistent_data_block";

    protected IPersistentDataBlockServiceHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    /**
     * A clone may read the block but neither write nor wipe it.
     */
    @Override
    protected void registerMethodHooks() {
        mHandlers.put("write", new HookedMethodHandler.DisabledApi(-1));
        mHandlers.put("wipe", new HookedMethodHandler.DisabledApi(null));
        mHandlers.put("setOemUnlockEnabled", new HookedMethodHandler.DisabledApi(null));
    }
}
