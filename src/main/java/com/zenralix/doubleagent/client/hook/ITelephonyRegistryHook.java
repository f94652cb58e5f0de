package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class ITelephonyRegistryHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "telephony.registry";

    protected ITelephonyRegistryHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
