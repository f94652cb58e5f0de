package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class ITelephonyHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "phone";

    protected ITelephonyHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getDeviceId", new Imei());
        mHandlers.put("getDeviceIdWithFeature", new Imei());
        mHandlers.put("getImeiForSlot", new Imei());
        mHandlers.put("getMeidForSlot", new Imei());
    }
}
