package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IMMSHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "imms";

    protected IMMSHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
