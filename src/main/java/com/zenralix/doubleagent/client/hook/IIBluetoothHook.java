package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.service.DAUser;

public class IIBluetoothHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "bluetooth_manager";

    protected IIBluetoothHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getAddress", new UserIdentity() {
            @Override
            protected Object identity(DAUser user, Object[] args) {
                return user.bluetoothAddress;
            }
        });
    }
}
