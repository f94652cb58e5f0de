package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IStorageStatsManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "storagestats";

    protected IStorageStatsManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
