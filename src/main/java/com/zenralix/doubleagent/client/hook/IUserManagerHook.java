package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IUserManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "user";

    protected IUserManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
