package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IMediaRouterServiceHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "media_router";

    protected IMediaRouterServiceHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
