package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IVibratorHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "vibrator";

    protected IVibratorHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
