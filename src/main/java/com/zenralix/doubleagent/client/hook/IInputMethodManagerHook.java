package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

public class IInputMethodManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "input_method";

    protected IInputMethodManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }
}
