package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IWindowManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "window";

    protected IWindowManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
