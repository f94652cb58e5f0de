package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IGraphicsStatsHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "graphicsstats";

    protected IGraphicsStatsHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
