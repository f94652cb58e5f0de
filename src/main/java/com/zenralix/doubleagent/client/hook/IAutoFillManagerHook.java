package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IAutoFillManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "autofill";

    protected IAutoFillManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
