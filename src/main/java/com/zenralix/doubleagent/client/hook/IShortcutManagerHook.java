package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IShortcutManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "shortcut";

    protected IShortcutManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
