package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IClipboardHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "clipboard";

    protected IClipboardHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
