package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.client.LocalDAServiceManager;
import com.zenralix.doubleagent.service.IDAPersistentStorage;

import java.lang.reflect.Method;

public class IPersistentDataBlockServiceHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "persistent_data_block";

    protected IPersistentDataBlockServiceHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    /**
     * A clone's block and OEM-unlock flag are the engine's (DAPersistentStorage), apart from the
     * device's: each call goes to the engine's method of the same name.
     */
    @Override
    protected void registerMethodHooks() {
        for (String name : new String[]{"write", "read", "wipe", "getDataBlockSize", "getMaximumDataBlockSize",
                "setOemUnlockEnabled", "getOemUnlockEnabled"}) {
            mHandlers.put(name, new storage());
        }
    }

    static class storage extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            IDAPersistentStorage storage = LocalDAServiceManager.getInstance().getPersistentStorageService();
            try {
                setFakedResult(IDAPersistentStorage.class.getMethod(method.getName(), method.getParameterTypes())
                        .invoke(storage, args));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
