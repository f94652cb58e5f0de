package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IConnectivityManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "connectivity";

    protected IConnectivityManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
