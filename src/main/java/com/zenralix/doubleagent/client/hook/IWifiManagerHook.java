package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.IInterface;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.service.DAUser;

import java.lang.reflect.Method;

public class IWifiManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "wifi";

    protected IWifiManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getConnectionInfo", new getConnectionInfo());
        mHandlers.put("getFactoryMacAddresses", new UserIdentity() {
            @Override
            protected Object identity(DAUser user, Object[] args) {
                return user.macAddress != null ? new String[]{user.macAddress} : null;
            }
        });
    }

    /**
     * The connection shows the clone user's MAC address.
     */
    static class getConnectionInfo extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            swapPackages(args, ctx);
            return false;
        }

        @Override
        protected Object afterInvoke(Object thiz, Method method, Object[] args, Object result, Context ctx) {
            DAUser user = DAClient.getDAUser();
            if (result instanceof WifiInfo && user != null && user.macAddress != null) {
                try {
                    WifiInfo.class.getMethod("setMacAddress", String.class).invoke(result, user.macAddress);
                } catch (Exception e) {
                    // a WifiInfo without the setter keeps its address
                }
            }
            return result;
        }
    }
}
