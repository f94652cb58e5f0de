package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IBackupManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "backup";

    protected IBackupManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
