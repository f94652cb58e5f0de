package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IPhoneSubInfoHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "iphonesubinfo";

    protected IPhoneSubInfoHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getDeviceId", new Imei());
        mHandlers.put("getDeviceIdWithFeature", new Imei());
        mHandlers.put("getDeviceIdForPhone", new Imei());
        mHandlers.put("getImeiForSubscriber", new Imei());
        mHandlers.put("getIccSerialNumber", new SimSerialNumber());
        mHandlers.put("getIccSerialNumberWithFeature", new SimSerialNumber());
        mHandlers.put("getIccSerialNumberForSubscriber", new SimSerialNumber());
    }
}
